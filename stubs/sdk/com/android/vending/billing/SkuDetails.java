/*
 * Stand-in for the in-app billing helper's item details: not the real billing library. It keeps
 * no catalogue: the sku stands as its title, with no price, currency or description.
 */
package com.android.vending.billing;

public class SkuDetails
{
    private final String m_sku;

    SkuDetails( String sku )
    {
        m_sku = sku;
    }

    public String getSku()
    {
        return m_sku;
    }

    public String getCurrency()
    {
        return "";
    }

    public String getPrice()
    {
        return "";
    }

    public String getTitle()
    {
        return m_sku;
    }

    public String getDescription()
    {
        return "";
    }
}
