package unnamed;

public class ParticipateActivity {
	@JsonField(name = "participate_id")
	public int participateId;
	@JsonField(name = "title")
	public String title;
	@JsonField(name = "participate_time")
	public String participateTime;
	@JsonField(name = "from_time")
	public String fromTime;
	@JsonField(name = "to_time")
	public String toTime;
	@JsonField(name = "fee")
	public String fee;
	@JsonField(name = "total_fee")
	public String totalFee;
	@JsonField(name = "location")
	public String location;
	@JsonField(name = "sign_up_count")
	public int signUpCount;
	@JsonField(name = "image")
	public String image;
	@JsonField(name = "goods")
	public Goods[] goods;
	@JsonField(name = "subdivision_type")
	public int subdivisionType;
	@JsonField(name = "status_text")
	public StatusText statusText;

	public boolean joined;

	public class StatusText {
		@JsonField(name = "success")
		public String successText;
	}
}
