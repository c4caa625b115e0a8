/*
 * Gson model of a topic post with its owner, counters, images, module and event details, made
 * Parcelable so it can be passed between components. Two topics are equal exactly when their
 * topicId matches, and hashCode is the id itself, so collections treat a reloaded topic with the
 * same id as the same entry. writeToParcel and CREATOR must handle the same fields in the same
 * order, or every later field is read from the wrong position.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

public class Topic implements Parcelable{
	@SerializedName("topic_id")
	public int topicId;
	@SerializedName("status")
	public int status;
	/**
	 * Defaults to "" until Gson or a parcel sets it; a null written into a parcel is read back as
	 * null.
	 */
	@SerializedName("title")
	public String title = "";
	@SerializedName("description")
	public String description;
	@SerializedName("update_time")
	public String updateTime = "";
	@SerializedName("message_count")
	public int messageCount;
	@SerializedName("like_count")
	public int likeCount;
	@SerializedName("read_count")
	public int readCount;
	@SerializedName("display_type")
	public int displayType;
	@SerializedName("head_pic")
	public String headPic;
	@SerializedName("owner_id")
	public int ownerId;
	@SerializedName("owner_tatsujin_status")
	public int ownerTatsujinStatus;
	@SerializedName("nickname")
	public String nickname = "";
	@SerializedName("address")
	public String address = "";
	@SerializedName("image")
	public String[] images;

	@SerializedName("type_id")
	public int typeId = -1;
	@SerializedName("module_name")
	public String moduleName = "";
	@SerializedName("subdivision_type")
	public int subdivisionType;
	@SerializedName("from_time")
	public String fromTime;
	@SerializedName("to_time")
	public String toTime;
	@SerializedName("fee")
	public String fee;
	@SerializedName("original_price")
	public String originalPrice;
	@SerializedName("location")
	public String location;
	@SerializedName("sign_up_count")
	public int signUpCount;
	@SerializedName("sign_up_period")
	public int signUpPeriod;
	@SerializedName("offset_from_time")
	public long offsetFromTime;

	/**
	 * Has no SerializedName, so Gson maps it by its field name, ownerLevel; allowJoin and
	 * allowComment below are mapped the same way.
	 */
	public int ownerLevel;
	@SerializedName("owner_multi_store")
	public boolean ownerMultiStore;

	@Override
	public boolean equals(Object o) {
		return o instanceof Topic && this.topicId == ((Topic) o).topicId;
	}

	@Override
	public int hashCode() {
		return this.topicId;
	}

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the parcel format. memberCountRequirement comes right after readCount even
	 * though it is declared at the end, and images is written as a string array that may be null.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(topicId);
		out.writeInt(status);
		out.writeString(title);
		out.writeString(description);
		out.writeString(updateTime);
		out.writeInt(messageCount);
		out.writeInt(likeCount);
		out.writeInt(readCount);
		out.writeInt(memberCountRequirement);
		out.writeInt(displayType);
		out.writeString(nickname);
		out.writeString(headPic);
		out.writeInt(ownerId);
		out.writeInt(ownerTatsujinStatus);
		out.writeString(address);
		out.writeStringArray(images);
		out.writeInt(typeId);
		out.writeString(moduleName);
		out.writeInt(subdivisionType);
		out.writeString(fromTime);
		out.writeString(toTime);
		out.writeString(fee);
		out.writeString(originalPrice);
		out.writeString(location);
		out.writeInt(signUpCount);
		out.writeInt(signUpPeriod);
		out.writeLong(offsetFromTime);
		out.writeInt(ownerLevel);
		// The three flags travel as one boolean array, read back by index: 0 is ownerMultiStore, 1
		// is allowJoin and 2 is allowComment. A new flag must keep the same index on both sides.
		out.writeBooleanArray(new boolean[] {
				ownerMultiStore,
				allowJoin,
				allowComment
		});
	}

	public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
		@Override
		public Topic createFromParcel(Parcel source) {
			// Starts from the default constructor, so field defaults such as typeId -1 are in
			// place, but every field written by writeToParcel is overwritten by the reads below.
			Topic result = new Topic();
			result.topicId = source.readInt();
			result.status = source.readInt();
			result.title = source.readString();
			result.description = source.readString();
			result.updateTime = source.readString();
			result.messageCount = source.readInt();
			result.likeCount = source.readInt();
			result.readCount = source.readInt();
			result.memberCountRequirement = source.readInt();
			result.displayType = source.readInt();
			result.nickname = source.readString();
			result.headPic = source.readString();
			result.ownerId = source.readInt();
			result.ownerTatsujinStatus = source.readInt();
			result.address = source.readString();
			result.images = source.createStringArray();
			result.typeId = source.readInt();
			result.moduleName = source.readString();
			result.subdivisionType = source.readInt();
			result.fromTime = source.readString();
			result.toTime = source.readString();
			result.fee = source.readString();
			result.originalPrice = source.readString();
			result.location = source.readString();
			result.signUpCount = source.readInt();
			result.signUpPeriod = source.readInt();
			result.offsetFromTime = source.readLong();
			result.ownerLevel = source.readInt();
			// Relies on writeToParcel having written exactly three flags; a shorter array would
			// fail with an index error.
			boolean[] reservedValues = source.createBooleanArray();
			result.ownerMultiStore = reservedValues[0];
			result.allowJoin = reservedValues[1];
			result.allowComment = reservedValues[2];
			return result;
		}

		@Override
		public Topic[] newArray(int size) {
			return new Topic[size];
		}
	};

	/**
	 * Declared after the parcel code, but it travels in the parcel right after readCount.
	 */
	@SerializedName("member_count_requirement")
	public int memberCountRequirement;

	/**
	 * Parcelled only through the boolean array, at index 1.
	 */
	public boolean allowJoin;

	public boolean allowComment;
}
