/*
 * Contact details (name, phone, ID card number, address) mapped to JSON keys through Gson
 * annotations and passed between components as a Parcelable.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A person's contact details as a sign-up form collects them; base of {@link ContactAddress}.
 */
public class BaseModel implements Parcelable {
	@SerializedName("name")
	public String name;
	@SerializedName("tel")
	public String tel;
	@SerializedName("identity_card")
	public String identityCard;
	@SerializedName("address")
	public String address;

	public BaseModel() {
	}

	public BaseModel(Parcel p) {
		// Read in the same order writeToParcel writes the fields; if one order changes, the other
		// must change too, or values land in the wrong fields.
		name = p.readString();
		tel = p.readString();
		identityCard = p.readString();
		address = p.readString();
	}

	@Override
	public int describeContents() {
		// 0 because none of the fields is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(tel);
		out.writeString(identityCard);
		out.writeString(address);
	}
}
