/*
 * Gson model of one participation's details: its id, member list and count, time, subdivision type
 * and goods.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class ParticipateDetail {
	@SerializedName("participate_id")
	public int participateId;
	@SerializedName("members")
	public BaseModel[] members;
	@SerializedName("member_count")
	public int memberCount;
	@SerializedName("participate_time")
	public String participateTime;
	@SerializedName("subdivision_type")
	public int subdivisionType;
	@SerializedName("goods")
	public Goods[] goods;
}
