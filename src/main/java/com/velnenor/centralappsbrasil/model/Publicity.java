package com.velnenor.centralappsbrasil.model;

import java.util.List;

public class Publicity {

    private List<Advertisement> advertisements;
    /**
     * This is the number of featured apps shown between two advertisements. It must be positive
     * for interleaving to finish, so a descriptor that omits it keeps this default.
     */
    private int advertisementsOffset = 3;

    public List<Advertisement> getAdvertisements() {
        return advertisements;
    }

    /**
     * Gson fills the advertisements field directly by reflection, so this setter's spelling does
     * not affect parsing.
     */
    public void setAdvertisments(List<Advertisement> advertisements) {
        this.advertisements = advertisements;
    }

    public int getAdvertisementsOffset() {
        return advertisementsOffset;
    }

    public void setAdvertisementsOffset(int advertisementsOffset) {
        this.advertisementsOffset = advertisementsOffset;
    }

}
