/*
 * Gson maps a module record; two modules are equal when id, type, name and url all match.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * A navigation module (topic category) as the server lists it.
 */
public class ModuleInfo {
	@SerializedName("id")
	public int id;
	@SerializedName("name")
	public String name;
	@SerializedName("type")
	public int type;
	@SerializedName("url")
	public String url;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ModuleInfo)) {
			return false;
		}
		ModuleInfo other = (ModuleInfo) o;
		return id == other.id && type == other.type && android.text.TextUtils.equals(name, other.name)
				&& android.text.TextUtils.equals(url, other.url);
	}

	@Override
	public int hashCode() {
		// Uses id alone, which stays consistent with equals because equal modules share an id;
		// modules that differ only in name collide.
		return id;
	}
}
