/*
 * Gson maps a product record, and Parcelable carries it between Android components. writeToParcel
 * and CREATOR write and read the seven fields in one fixed order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A group-buying product, or a product line of a sign-up (fee and quantity bought).
 */
public class Goods implements Parcelable {
	@SerializedName("goods_id")
	public int id;
	@SerializedName("name")
	public String name;
	@SerializedName("price")
	public String price;
	@SerializedName("original_price")
	public String originalPrice;
	@SerializedName("stock")
	public int stock;
	@SerializedName("fee")
	public String fee;
	@SerializedName("quantity")
	public int quantity;

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match createFromParcel exactly: a field added or moved on one side only
		// shifts every later read.
		out.writeInt(id);
		out.writeString(name);
		out.writeString(price);
		out.writeString(originalPrice);
		out.writeInt(stock);
		out.writeString(fee);
		out.writeInt(quantity);
	}

	public static final Parcelable.Creator<Goods> CREATOR = new Parcelable.Creator<Goods>() {
		@Override
		public Goods createFromParcel(Parcel source) {
			// Fills a new instance field by field in the order writeToParcel used; null strings
			// read back as null.
			Goods result = new Goods();
			result.id = source.readInt();
			result.name = source.readString();
			result.price = source.readString();
			result.originalPrice = source.readString();
			result.stock = source.readInt();
			result.fee = source.readString();
			result.quantity = source.readInt();
			return result;
		}

		@Override
		public Goods[] newArray(int size) {
			return new Goods[size];
		}
	};
}
