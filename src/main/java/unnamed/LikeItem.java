/*
 * Gson fills these public fields from a like record by their serialized names; getId only returns
 * the like id.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * One like in a like list: who liked and when.
 */
public class LikeItem {
	/**
	 * A string, unlike userId, which is an int.
	 */
	@SerializedName("like_id")
	public String id;
	@SerializedName("user_id")
	public int userId;
	@SerializedName("account_type")
	public int accountType;
	@SerializedName("user_type")
	public int userType;
	@SerializedName("multi_store_user")
	public boolean bigShop;
	@SerializedName("head_pic")
	public String avatarUrl;
	@SerializedName("content")
	public String content;
	@SerializedName("time")
	public String time;

	public String getId() {
		return id;
	}
}
