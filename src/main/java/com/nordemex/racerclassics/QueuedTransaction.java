/*
 * One queued purchase outcome: result text, signature and signed JSON.
 */
package com.nordemex.racerclassics;

public final class QueuedTransaction
{
    public String signature;
    public String signedData;
    public String transactionResult;
}
