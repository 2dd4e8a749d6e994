/*
 * Bundles a netplay card with its player and a flag for whether that player is the master.
 * Equality and hash code come from the card alone. Two wrappers holding equal cards but different
 * players or flags therefore count as one entry in sets and maps, and a null card makes both
 * methods throw.
 */
package com.galdanix.main.entitys;

import com.galdanix.runtime.netplay.model.NPMameCard;
import com.galdanix.runtime.netplay.model.NPPlayer;

public class MameCardInfoWrapper {
    private final NPMameCard card;
    private final NPPlayer player;
    private final boolean isMasterPlayer;

    public MameCardInfoWrapper(NPMameCard card, NPPlayer player, boolean isMasterPlayer) {
        this.card = card;
        this.player = player;
        this.isMasterPlayer = isMasterPlayer;
    }

    public NPMameCard getCard() {
        return card;
    }

    public NPPlayer getPlayer() {
        return player;
    }

    public boolean isMasterPlayer() {
        return isMasterPlayer;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MameCardInfoWrapper) {
            MameCardInfoWrapper info = (MameCardInfoWrapper) obj;
            return card.equals(info.card);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return card.hashCode();
    }
}
