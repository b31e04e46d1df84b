/*
 * Declares what callers read of one channel: its kind, purchase status and pay tier. setPaid is
 * the only member that changes it.
 */
package com.braderel.coreplayer;

/**
 * One channel of the event configuration, as the native core lists it (ChannelImp reads it).
 */
public interface Channel {

    enum Type {Video, File}

    enum Status {Free, NotPurchased, Purchased}

    int getId();

    String getTitle();

    boolean canReplay();

    Type getType();

    Status getStatus();

    boolean isBuffered();

    boolean isPaying();

    int getPayTier();

    boolean isWithLowRes();

    boolean isPaid();

    void setPaid(boolean isPaid);

    boolean hasAudio();
}
