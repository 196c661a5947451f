/*
 * Stand-in for the in-app billing helper's inventory: not the real billing library; the purchases
 * the user owns and the details of the skus asked about.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Inventory
{
    private final List<Purchase> m_purchases;
    private final Map<String, SkuDetails> m_details;

    Inventory( List<Purchase> purchases, Map<String, SkuDetails> details )
    {
        m_purchases = purchases;
        m_details = details;
    }

    public List<Purchase> getAllPurchases()
    {
        return m_purchases;
    }

    public boolean hasDetails( String sku )
    {
        return m_details.containsKey( sku );
    }

    public List<SkuDetails> getAllSkus()
    {
        return new ArrayList<SkuDetails>( m_details.values() );
    }
}
