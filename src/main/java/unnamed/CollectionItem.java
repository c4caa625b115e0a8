/*
 * Maps one server collection record through Gson and defines equality by fetchingId, so a record
 * can be found again in a list after a reload.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * A parcel-collection card: who collects (or collected) which parcel, and its state.
 */
public class CollectionItem {
	@SerializedName("fetching_id")
	public String fetchingId;
	@SerializedName("user_id")
	public int userId;
	@SerializedName("neighbor_id")
	public String neighborId;
	@SerializedName("home_mark")
	public int homeMarked;
	@SerializedName("nickname")
	public String name;
	@SerializedName("head_pic")
	public String avatarUrl;
	@SerializedName("title")
	public String title;
	@SerializedName("level")
	public int level;
	@SerializedName("collect_quantity")
	public int collectQuantity;
	@SerializedName("history_collect_quantity")
	public int historyCollectQuantity;
	@SerializedName("address")
	public String address;
	@SerializedName("collected_time")
	public String collectedTime;
	@SerializedName("taken_time")
	public String takenTime;
	@SerializedName("auto_take")
	public int autoTake;
	@SerializedName("status")
	public int status;

	@Override
	public boolean equals(Object o) {
		// Two items with the same fetchingId are equal. An item whose fetchingId is null equals
		// only itself, so two parsed records that both lack the id stay distinct.
		return o instanceof CollectionItem && (fetchingId == null
				? ((CollectionItem) o).fetchingId == null && o == this
				: fetchingId.equals(((CollectionItem) o).fetchingId));
	}

	@Override
	public int hashCode() {
		// Matches equals: a null fetchingId falls back to the identity hash, which only the same
		// instance shares.
		return fetchingId == null ? System.identityHashCode(this) : fetchingId.hashCode();
	}
}
