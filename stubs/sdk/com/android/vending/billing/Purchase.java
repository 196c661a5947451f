/*
 * Stand-in for the in-app billing helper's purchase: not the real billing library; the sku bought.
 */
package com.android.vending.billing;

public class Purchase
{
    private final String m_sku;

    Purchase( String sku )
    {
        m_sku = sku;
    }

    public String getSku()
    {
        return m_sku;
    }
}
