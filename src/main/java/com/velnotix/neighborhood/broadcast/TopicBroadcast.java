package com.velnotix.neighborhood.broadcast;

import android.content.Context;

/**
 * 话题发布广播: a published topic refreshes the community tabs of its module, the same broadcast
 * NewTopicReceiver listens for.
 */

public class TopicBroadcast {
    public static void sendTopicPublished(Context context, int moduleKey) {
        NewTopicReceiver.sendNewTopic(context, moduleKey);
    }
}
