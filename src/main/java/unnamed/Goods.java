package unnamed;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A group-buying product, or a product line of a sign-up (fee and quantity bought).
 */
public class Goods implements Serializable {
	@SerializedName("goods_id")
	public int id;
	@SerializedName("name")
	public String name;
	@SerializedName("price")
	public String price;
	@SerializedName("original_price")
	public String originalPrice;
	@SerializedName("stock")
	public int stock;
	@SerializedName("fee")
	public String fee;
	@SerializedName("quantity")
	public int quantity;
}
