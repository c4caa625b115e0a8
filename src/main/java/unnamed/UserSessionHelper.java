/*
 * Keeps local session state in step with the server. On login it clears and refills UserPrefs from
 * the login JSON and syncs the preset chat room into the chat database. When a token is in doubt,
 * it checks with the server before logging out. updateChatRoom writes the room to prefs and then,
 * on ChatDbHelper's executor, replaces, renames or creates the CHAT_ROOM friend row and broadcasts
 * the new-message action locally. logout removes the token, clears notifications and tells
 * ChatService to disconnect.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.service.ChatService;
import com.tencent.bugly.crashreport.CrashReport;

public class UserSessionHelper {

    /**
     * Some keys removed here are not refilled from the login JSON: room, sex, family name and the
     * level-upgrade flag. They start empty for the new account. token, user_id, address_id,
     * nickname, head_pic, community_name and room are read without checks, so a missing one throws
     * after the reset has already happened.
     */
    public static void saveLoginInfo(final Context context, final JsonObject userInfo, UserPrefs prefs) {
        // 重置某些UserPrefs
        prefs.chatRoomId().remove();
        prefs.chatRoom().remove();
        prefs.room().remove();
        prefs.sex().remove();
        prefs.familyName().remove();
        prefs.accountLevelUpgraded().remove();
        prefs.estate().remove();
        prefs.expert().remove();

        NavItemStore.getInstance(context).reset(context);

        prefs.token().put(userInfo.getAsJsonPrimitive("token").getAsString());
        prefs.userId().put(userInfo.get("user_id").getAsInt());
        prefs.addressId().put(userInfo.getAsJsonPrimitive("address_id").getAsString());
        prefs.nickname().put(userInfo.getAsJsonPrimitive("nickname").getAsString());
        prefs.avatar().put(userInfo.get("head_pic").getAsString());

        // Account type falls back to 1 when "status" is missing or JSON null; becomeNormalUser
        // writes the same 1.
        if (userInfo.has("status") && !userInfo.get("status").isJsonNull()) {
            prefs.accountType().put(userInfo.get("status").getAsInt());
        } else {
            prefs.accountType().put(1);
        }

        prefs.estate().put(userInfo.get("community_name").getAsString());

        // Expert status defaults to 0 when tatsujin_status is missing or JSON null.
        if (userInfo.has("tatsujin_status") && !userInfo.get("tatsujin_status").isJsonNull()) {
            prefs.expert().put(userInfo.get("tatsujin_status").getAsInt());
        } else {
            prefs.expert().put(0);
        }

        // room has to be a JSON object with room_id and room_name.
        updateChatRoom(context, userInfo.getAsJsonObject("room"), prefs);
    }

    /**
     * 更新预设聊天群
     */
    public static void updateChatRoom(final Context context, final JsonObject chatRoom, UserPrefs prefs) {
        // Prefs are updated on the calling thread straight away, while the database sync runs
        // later on the executor. For a while, prefs can name the new room before the table does.
        final String roomId = chatRoom.get("room_id").getAsString();
        final String roomName = chatRoom.get("room_name").getAsString();

        prefs.chatRoomId().put(roomId);
        prefs.chatRoom().put(roomName);

        ChatDbHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // 每次登录都必须确保ChatRoom用户在DB中存在
                ChatDbHelper dbHelper = new ChatDbHelper(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // Only the first CHAT_ROOM row is compared; fui holds its room id and f its name.
                Cursor cursor = db.rawQuery("select fui, f" +
                        " from friend where ft=?", new String[]{Friend.ChatType.CHAT_ROOM.name()});

                if (cursor.moveToFirst()) {
                    // 已存在聊天群，判断聊天群是否有变化
                    String oldRoomId = cursor.getString(cursor.getColumnIndex("fui"));

                    // A new room id deletes all CHAT_ROOM rows, marks the old room's unread chat
                    // messages as read, inserts the new room and cancels the old room's
                    // notification. Switching from room "a" to room "b" leaves a row for "b" and
                    // no unread messages for "a".
                    if (!oldRoomId.equals(roomId)) {
                        // 更换聊天群
                        db.delete("friend", "ft=?", new String[]{Friend.ChatType.CHAT_ROOM.name()});

                        // 将旧聊天群聊天记录标记为已读
                        ContentValues values = new ContentValues(1);
                        values.put("ms", ChatMessage.MessageStatus.READ.name());
                        db.update("chat", values,
                                "ms=? and ri=?", new String[]{ChatMessage.MessageStatus.UNREAD.name(), oldRoomId});

                        insertChatRoomFriend(context, dbHelper, db, roomId, roomName);

                        // 删除旧聊天群通知
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // This cancels only a notification posted with the room id as its tag and
                        // the id's hashCode as its number.
                        notificationManager.cancel(oldRoomId, oldRoomId.hashCode());
                    } else {
                        // 仅更新聊天群名称
                        String oldRoomName = cursor.getString(cursor.getColumnIndex("f"));

                        if (!oldRoomName.equals(roomName)) {
                            ContentValues values = new ContentValues(1);
                            values.put("f", roomName);
                            // The rename is keyed by room id, which in this branch equals the
                            // stored one.
                            db.update("friend", values, "fui=?", new String[]{roomId});
                        }
                    }
                } else {
                    // 聊天群初始化
                    insertChatRoomFriend(context, dbHelper, db, roomId, roomName);
                }

                cursor.close();
                db.close();

                // Sent even when nothing changed, so listeners are notified after every call.
                LocalBroadcastManager
                        .getInstance(context)
                        .sendBroadcast(new Intent("com.velnotix.neighborhood.NEW_MESSAGE"));
            }
        });
    }

    /**
     * Inserts the room as a friend row only when no row with that fui exists, seeding it with the
     * initial chat text and the current time. The fixed avatar path is written either way. The
     * caller owns db and closes it.
     */
    public static void insertChatRoomFriend(Context context, ChatDbHelper dbHelper, SQLiteDatabase db, String roomId, String roomName) {
        // 查询聊天群好友记录
        final Cursor chatRoomRecord = db.rawQuery("select fui from friend where fui=?", new String[]{roomId});

        if (!chatRoomRecord.moveToFirst()) {
            // 新增好友
            ContentValues values = new ContentValues();
            values.put("f", roomName);
            values.put("fui", roomId);
            values.put("c", context.getString(R.string.chat_room_initial_message));
            values.put("t", System.currentTimeMillis());
            values.put("ft", Friend.ChatType.CHAT_ROOM.name());

            db.insert("friend", null, values);
        }
        chatRoomRecord.close();

        dbHelper.upsertAvatar(db, roomId, "/avatar/chat_room_avatar.png");
    }

    /**
     * Marks the session as logged out first. An empty token logs out at once; otherwise the server
     * is asked. A status error logs out only if hasLogin is still false. Success or a network
     * failure sets hasLogin back to true, but only if the stored token is still the one being
     * checked, so a newer login is left untouched. The crash reporter records each outcome.
     */
    public static void validateTokenAndLogout(final Context context, final UserPrefs prefs) {
        final String token = prefs.token().get();

        prefs.hasLogin().put(false);

        if (TextUtils.isEmpty(token)) {
            CrashReport.putUserData(context, "LogoutResult", "Token has been removed. Fire logout!!!");
            CrashReport.postCatchedException(new IllegalStateException("Token invalid."));

            UserSessionHelper.logout(context, prefs);
        } else {
            new ApiRequest(context) {
                @Override
                protected void handleStatusError(int status, JsonObject data, String msg) {
                    if (!prefs.hasLogin().get()) {
                        CrashReport.putUserData(context, "LogoutResult", "Token is incorrect. Fire logout!!!");
                        CrashReport.postCatchedException(new IllegalStateException("Token invalid."));
                        UserSessionHelper.logout(context, prefs);
                    }
                }
            }.setClearUserOnInvalid(false)
                    .setRedirectToLogin(false)
                    .setShowErrorToast(false)
                    .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JsonObject data) {
                            // Token有效
                            CrashReport.putUserData(context, "LogoutResult", "Token is correct. Logout canceled");
                            CrashReport.postCatchedException(new IllegalStateException("Token invalid."));
                            if (token.equals(prefs.token().get())) {
                                prefs.hasLogin().put(true);
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // Token验证失败，但不能确定Token是否无效
                            CrashReport.putUserData(context, "LogoutResult", "Server unavailable. Logout canceled");
                            CrashReport.postCatchedException(new IllegalStateException("Token invalid."));
                            if (token.equals(prefs.token().get())) {
                                prefs.hasLogin().put(true);
                            }
                        }
                    }).request(Request.Method.POST, "common/validateToken");
        }
    }

    /**
     * Removing the token sends any later validateTokenAndLogout call down its immediate-logout
     * path. All notifications are cancelled as well.
     */
    public static void logout(Context context, UserPrefs prefs) {
        prefs.token().remove();
        prefs.hasLogin().put(false);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        context.startService(new Intent(context, ChatService.class)
                .setAction("com.velnotix.neighborhood.ACTION_DISCONNECT"));
    }

}
