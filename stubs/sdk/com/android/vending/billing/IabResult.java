/*
 * Stand-in for the in-app billing helper's result: not the real billing library; whether a
 * billing call succeeded, with a message.
 */
package com.android.vending.billing;

public class IabResult
{
    private final boolean m_success;
    private final String m_message;

    IabResult( boolean success, String message )
    {
        m_success = success;
        m_message = message;
    }

    public boolean isSuccess()
    {
        return m_success;
    }

    public boolean isFailure()
    {
        return !m_success;
    }

    @Override
    public String toString()
    {
        return "IabResult: " + ( m_success ? "success" : "failure" ) + ", " + m_message;
    }
}
