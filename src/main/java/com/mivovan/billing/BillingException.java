/*
 * Checked exception for billing failures, optionally carrying a message string.
 */
package com.mivovan.billing;

public class BillingException extends Exception
{
    public BillingException() {
    }
    
    public BillingException(String message) {
        super(message);
    }
}
