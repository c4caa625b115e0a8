/*
 * Gson fills these public fields from a neighbour record by their serialized names. The flags
 * is_tatsujin and multi_store_user arrive as booleans, and the ids as integers.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * A neighbour row in follow, fan and user lists.
 */
public class NeighborItem {
	@SerializedName("id")
	public int id;
	@SerializedName("user_id")
	public int userId;
	@SerializedName("account_type")
	public int accountType;
	@SerializedName("head_pic")
	public String avatarUrl;
	@SerializedName("is_tatsujin")
	public boolean expert;
	@SerializedName("multi_store_user")
	public boolean bigShop;
	@SerializedName("nickname")
	public String name;
	@SerializedName("title")
	public String title;
	@SerializedName("level")
	public int level;
	@SerializedName("skill")
	public String skill;
	@SerializedName("section_key")
	public String sectionKey;
}
