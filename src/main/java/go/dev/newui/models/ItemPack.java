package go.dev.newui.models;

/**
 * A purchasable pack: its store product id and the image shown for it.
 */
public class ItemPack {
    private String id;
    private String imageUrl;

    public ItemPack(String id, String imageUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
