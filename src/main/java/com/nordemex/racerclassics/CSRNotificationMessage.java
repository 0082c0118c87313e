/*
 * Commands for CSRNotificationService, sent in the "w" extra as their ordinal, so reordering these
 * constants changes what existing senders mean.
 */
package com.nordemex.racerclassics;

public enum CSRNotificationMessage
{
    UPDATE, REMOVE, ADD, REMOVE_NUMBER, CLEAR_ALL, REPLACE, NOTIFY, PRUNE, PRUNE_GROUP, LOG, JSON, NONE
}
