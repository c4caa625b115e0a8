package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class Topic implements Parcelable{
	@JsonField(name = "topic_id")
	public int topicId;
	@JsonField(name = "status")
	public int status;
	@JsonField(name = "title")
	public String title = "";
	@JsonField(name = "description")
	public String description;
	@JsonField(name = "update_time")
	public String updateTime = "";
	@JsonField(name = "message_count")
	public int messageCount;
	@JsonField(name = "like_count")
	public int likeCount;
	@JsonField(name = "read_count")
	public int readCount;
	@JsonField(name = "display_type")
	public int displayType;
	@JsonField(name = "head_pic")
	public String headPic;
	@JsonField(name = "owner_id")
	public int ownerId;
	@JsonField(name = "owner_tatsujin_status")
	public int ownerTatsujinStatus;
	@JsonField(name = "nickname")
	public String nickname = "";
	@JsonField(name = "address")
	public String address = "";
	@JsonField(name = "image")
	public String[] images;

	@JsonField(name = "type_id")
	public int typeId = -1;
	@JsonField(name = "module_name")
	public String moduleName = "";
	@JsonField(name = "subdivision_type")
	public int subdivisionType;
	@JsonField(name = "from_time")
	public String fromTime;
	@JsonField(name = "to_time")
	public String toTime;
	@JsonField(name = "fee")
	public String fee;
	@JsonField(name = "original_price")
	public String originalPrice;
	@JsonField(name = "location")
	public String location;
	@JsonField(name = "sign_up_count")
	public int signUpCount;
	@JsonField(name = "sign_up_period")
	public int signUpPeriod;
	@JsonField(name = "offset_from_time")
	public long offsetFromTime;

	public int ownerLevel;
	@JsonField(name = "owner_multi_store")
	public boolean ownerMultiStore;

	@Override
	public boolean equals(Object o) {
		return o instanceof Topic && this.topicId == ((Topic) o).topicId;
	}

	@Override
	public int hashCode() {
		return this.topicId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(topicId);
		out.writeInt(status);
		out.writeString(title);
		out.writeString(description);
		out.writeString(updateTime);
		out.writeInt(messageCount);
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
		out.writeBooleanArray(new boolean[] {
				ownerMultiStore,
				allowJoin,
				allowComment
		});
	}

	public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
		@Override
		public Topic createFromParcel(Parcel source) {
			Topic result = new Topic();
			result.topicId = source.readInt();
			result.status = source.readInt();
			result.title = source.readString();
			result.description = source.readString();
			result.updateTime = source.readString();
			result.messageCount = source.readInt();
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

	@JsonField(name = "member_count_requirement")
	public int memberCountRequirement;

	public boolean allowJoin;

	public boolean allowComment;
}
