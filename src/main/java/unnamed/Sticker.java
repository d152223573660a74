package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One sticker of a pack: its file in the pack folder, its emojis, the pack it belongs to and its
 * slot in the pack (-1 when the file name gives none).
 */
public class Sticker implements Parcelable {
    public String fileName;
    public List<String> emojis;
    public String packIdentifier;
    public int order = -1;
    public long size;

    public Sticker(String fileName, List<String> emojis) {
        this.fileName = fileName;
        this.emojis = emojis;
    }

    protected Sticker(Parcel in) {
        fileName = in.readString();
        emojis = in.createStringArrayList();
        packIdentifier = in.readString();
        order = in.readInt();
        size = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeStringList(emojis);
        dest.writeString(packIdentifier);
        dest.writeInt(order);
        dest.writeLong(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
}
