/*
 * Gson fills these public fields from a task record by serialized name; type is a string here,
 * while experience and state are integers.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * An experience task on the account detail page.
 */
public class TaskInfo {
	@SerializedName("type")
	public String type;
	@SerializedName("title")
	public String title;
	@SerializedName("experience")
	public int experience;
	@SerializedName("state")
	public int state;
	@SerializedName("action_text")
	public String actionText;
	@SerializedName("done_text")
	public String doneText;
}
