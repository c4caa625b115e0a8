/*
 * Gson and Parcelable model of a contact's address that adds a contact id, address id, full name
 * and room to BaseModel, plus a check for whether chosen fields are filled.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ContactAddress extends BaseModel {
	@SerializedName("contact_id")
	public int contactId;
	@SerializedName("address_id")
	public String addressId;
	@SerializedName("address_full_name")
	public String fullName;
	@SerializedName("room")
	public String room;


	public ContactAddress() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes, after BaseModel's own fields; a new field
	 * must be added at the same position in both.
	 */
	public ContactAddress(Parcel p) {
		super(p);
		contactId = p.readInt();
		addressId = p.readString();
		fullName = p.readString();
		room = p.readString();
	}

	/**
	 * 判断地址是否包含某项内容
	 *
	 * @param filterFlags 筛选字段（1-4）
	 * @return 未指定筛选字段或任一筛选字段有内容时返回true
	 */
	public boolean hasAnyFilledField(int[] filterFlags) {
		if (filterFlags == null || filterFlags.length == 0) {
			return true;
		}
		// Flag 1 tests name, 2 tel, 3 identityCard and 4 addressId, and any other value is
		// ignored. For example, flags {2, 4} with tel empty and addressId "A1" return true at the
		// second flag, while {5} returns false.
		for (int flag : filterFlags) {
			switch (flag) {
				case 1:
					if (!TextUtils.isEmpty(name)) {
						return true;
					}
					break;
				case 2:
					if (!TextUtils.isEmpty(tel)) {
						return true;
					}
					break;
				case 3:
					if (!TextUtils.isEmpty(identityCard)) {
						return true;
					}
					break;
				case 4:
					if (!TextUtils.isEmpty(addressId)) {
						return true;
					}
					break;
			}
		}
		return false;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(contactId);
		out.writeString(addressId);
		out.writeString(fullName);
		out.writeString(room);
	}

	public static final Parcelable.Creator<ContactAddress> CREATOR = new Parcelable.Creator<ContactAddress>() {
		@Override
		public ContactAddress createFromParcel(Parcel p) {
			return new ContactAddress(p);
		}

		@Override
		public ContactAddress[] newArray(int i) {
			return new ContactAddress[i];
		}
	};
}
