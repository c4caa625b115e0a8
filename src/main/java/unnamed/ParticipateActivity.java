/*
 * Gson model of an activity the user took part in, with its times, fees, location, sign-up count,
 * image, goods and status text.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class ParticipateActivity {
	@SerializedName("participate_id")
	public int participateId;
	@SerializedName("title")
	public String title;
	@SerializedName("participate_time")
	public String participateTime;
	@SerializedName("from_time")
	public String fromTime;
	@SerializedName("to_time")
	public String toTime;
	@SerializedName("fee")
	public String fee;
	@SerializedName("total_fee")
	public String totalFee;
	@SerializedName("location")
	public String location;
	@SerializedName("sign_up_count")
	public int signUpCount;
	@SerializedName("image")
	public String image;
	@SerializedName("goods")
	public Goods[] goods;
	@SerializedName("subdivision_type")
	public int subdivisionType;
	@SerializedName("status_text")
	public StatusText statusText;

	/**
	 * Has no SerializedName, so Gson maps it by its field name, joined.
	 */
	public boolean joined;

	/**
	 * Nested object whose success key fills successText.
	 */
	public class StatusText {
		@SerializedName("success")
		public String successText;
	}
}
