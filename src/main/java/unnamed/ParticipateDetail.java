package unnamed;

public class ParticipateDetail {
	@JsonField(name = "participate_id")
	public int participateId;
	@JsonField(name = "members")
	public BaseModel[] members;
	@JsonField(name = "member_count")
	public int memberCount;
	@JsonField(name = "participate_time")
	public String participateTime;
	@JsonField(name = "subdivision_type")
	public int subdivisionType;
	@JsonField(name = "goods")
	public Goods[] goods;
}
