/*
 * A parcelable sticker pack: metadata, a sticker list that may hold null slots, and derived values
 * such as total size and version. New packs come from create, which builds a unique-looking
 * identifier, and the parcel constructor must read fields in the same order writeToParcel writes
 * them. countStickers and computeTotalSize skip null slots, while setSticker pads the list with
 * nulls up to the index.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StickerPack implements Parcelable {
    public String identifier;
    public String name;
    public String publisher;
    public String trayImageFile;
    public final String publisherEmail;
    public final String publisherWebsite;
    public final String privacyPolicyWebsite;
    public final String licenseAgreementWebsite;
    public String imageDataVersion;
    public boolean avoidCache;
    public boolean animated;
    public String publisherLink;
    public String iosAppStoreLink;
    public int trayWidth;
    public int trayHeight;

    public List<Sticker> stickers;
    public long totalSize;
    public String storeUrl;

    public int addedState;

    public static StickerPack create(String name, String publisher) {
        Date date = new Date();
        long id = date.getTime();
        // The identifier joins the current epoch milliseconds and a random number from 0 to
        // Integer.MAX_VALUE with an underscore.
        long randomPart = Math.round(Math.random() * Integer.MAX_VALUE);
        String identifier = String.format(Locale.US, "%d_%d", id, randomPart);
        String trayImage = "";
        String publisherEmail = "";
        String publisherWebsite = "";
        String privacyPolicyWebsite = "";
        String licenseAgreementWebsite = "";
        String imageDataVersion = "1";
        boolean avoidCache = false;

        return new StickerPack(identifier, name, publisher, trayImage, publisherEmail, publisherWebsite, privacyPolicyWebsite, licenseAgreementWebsite, imageDataVersion, avoidCache);
    }

    /**
     * Field order mirrors writeToParcel exactly; changing one side without the other shifts every
     * later field.
     */
    public StickerPack(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        publisher = in.readString();
        trayImageFile = in.readString();
        publisherEmail = in.readString();
        publisherWebsite = in.readString();
        privacyPolicyWebsite = in.readString();
        licenseAgreementWebsite = in.readString();
        iosAppStoreLink = in.readString();
        // A null list written by writeTypedList reads back as null, and null elements stay null,
        // so empty slots survive parceling.
        stickers = in.createTypedArrayList(Sticker.CREATOR);
        totalSize = in.readLong();
        storeUrl = in.readString();
        addedState = in.readInt();
        animated = in.readInt() != 0;
        trayWidth = in.readInt();
        trayHeight = in.readInt();
        publisherLink = in.readString();
        imageDataVersion = in.readString();
        avoidCache = in.readByte() != 0;
    }

    /**
     * Leaves stickers null, animated false and addedState 0. The getters create the list when first
     * needed, and storeUrl is fixed.
     */
    public StickerPack(String identifier, String name, String publisher, String trayImageFile, String publisherEmail, String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite, String imageDataVersion, boolean avoidCache) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.storeUrl = "https://play.google.com/store/apps/details?id=es.calvinex.stickereditor";
        this.iosAppStoreLink = "";

        // A null version falls back to "1".
        this.imageDataVersion = imageDataVersion != null ? imageDataVersion : "1";
        this.avoidCache = avoidCache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(publisher);
        dest.writeString(trayImageFile);
        dest.writeString(publisherEmail);
        dest.writeString(publisherWebsite);
        dest.writeString(privacyPolicyWebsite);
        dest.writeString(licenseAgreementWebsite);
        dest.writeString(iosAppStoreLink);
        dest.writeTypedList(stickers);
        dest.writeLong(totalSize);
        dest.writeString(storeUrl);
        dest.writeInt(addedState);
        dest.writeInt(animated ? 1 : 0);
        dest.writeInt(trayWidth);
        dest.writeInt(trayHeight);
        dest.writeString(publisherLink);
        dest.writeString(imageDataVersion);
        dest.writeByte((byte) (avoidCache ? 1 : 0));
    }

    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };

    /**
     * Counts non-null entries, not list size, e.g. [a, null, b] has size 3 but count 2.
     */
    public int countStickers() {
        int count = 0;
        if (stickers != null) {
            for (Sticker s : stickers) {
                if (s != null)
                    count++;
            }
        }
        return count;
    }

    /**
     * Returns null for a missing list, an index out of range, or an empty slot.
     */
    public Sticker getSticker(int index) {
        if (stickers != null && index >= 0 && index < stickers.size())
            return stickers.get(index);
        return null;
    }

    public void setSticker(int index, Sticker sticker) {
        if (stickers == null) {
            stickers = new ArrayList<>();
        }
        // Pads with nulls so index exists, e.g. an empty list and index 3 give [null, null, null,
        // sticker]; a negative index throws from set.
        while (stickers.size() <= index) {
            stickers.add(null);
        }
        stickers.set(index, sticker);
    }

    public List<Sticker> getStickers() {
        if (stickers == null) {
            stickers = new ArrayList<>();
        }
        return stickers;
    }

    public void setAddedState(int addedState) {
        this.addedState = addedState;
    }

    /**
     * Stores the sum of sizes of non-null stickers in totalSize rather than returning it.
     */
    public void computeTotalSize() {
        totalSize = 0;
        if (stickers != null) {
            for (Sticker s : stickers) {
                if (s != null)
                    totalSize += s.size;
            }
        }
    }

    /**
     * The version becomes the current epoch milliseconds as text, so it changes with every call
     * made in a later millisecond.
     */
    public void refreshVersion() {
        Date date = new Date();
        long version = date.getTime();
        imageDataVersion = Long.toString(version);
    }
}
