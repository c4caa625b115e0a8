/*
 * Requests an SMS verification code from the server, counts down about a minute after a successful
 * send, and reads the code from incoming SMS. requestCaptcha posts to common/getCaptcha only while
 * countdown is 0. On success a background thread counts down once per second and posts ticks to
 * the main thread. While registered, the receiver takes the first six-digit run from messages sent
 * by one fixed sender address, passes it on, and ends the countdown. countdown is shared by the
 * thread, the receiver and requestCaptcha.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsMessage;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 需要完毕的操作：
// 1.注册短信接收器onStart，注销短信接收器onStop
// 2.传入CaptchaCallback，处理发送短信请求结果
// 3.传入SmsCodeCallback，处理读取到验证码
// 4.发送短信请求：requestCaptcha
// 5.onDestroy时调用release释放资源
public class CaptchaVerifier {

    /**
     * Set to null by release, after which registering the receiver would throw.
     */
    private Context context;
    private CaptchaCallback captchaCallback;
    private CountdownCallback countdownCallback;
    private SmsCodeCallback smsCodeCallback;
    /**
     * The most recent countdown thread; the receiver interrupts it to end the countdown early.
     */
    private Thread countdownThread;
    /**
     * Seconds left before another code may be requested, where 0 allows a request. Both the
     * countdown thread and the receiver write it, hence volatile.
     */
    private volatile int countdown;
    /**
     * Prevents double registration, and prevents unregistering a receiver that was never
     * registered, which would throw.
     */
    private boolean registered;

    /**
     * Countdown ticks are posted here so that the callbacks run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Object messages[] = null;

            if (bundle != null) {
                // The pdus extra holds the raw PDUs of the message; if the extras or pdus are
                // missing, the receiver returns without reporting anything.
                messages = (Object[]) bundle.get("pdus");
                if (messages == null) {
                    return;
                }
            } else {
                return;
            }

            SmsMessage smsMessage;
            for (Object message : messages) {
                smsMessage = SmsMessage.createFromPdu((byte[]) message);
                String senderNum = smsMessage.getDisplayOriginatingAddress();

                // Only messages from this one sender address are searched for a code.
                if ("106900000000".equals(senderNum)) {
                    String content = smsMessage.getMessageBody();

                    if (content != null) {
                        // Takes the first run of six digits: a body "Your code is 482913, valid 5
                        // min" yields "482913".
                        Pattern p = Pattern.compile("\\d{6}");
                        Matcher m = p.matcher(content);

                        // With no SmsCodeCallback set, a found code is ignored and the countdown
                        // keeps running.
                        if (m.find() && smsCodeCallback != null) {
                            // Zeroing the countdown first lets requestCaptcha send again at once.
                            // The interrupt then cuts the thread's sleep short, and the thread
                            // posts a finished tick.
                            countdown = 0;
                            smsCodeCallback.onCodeReceived(m.group());
                            if (countdownThread != null && countdownThread.isAlive()) {
                                countdownThread.interrupt();
                            }
                            // Stops at the first matching PDU, so one broadcast reports at most
                            // one code.
                            break;
                        }
                    }
                }
            }
        }
    };

    public CaptchaVerifier(Context context) {
        this.context = context;
    }

    public void registerSmsReceiver() {
        if (!registered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            }

            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            filter.setPriority(999);

            context.registerReceiver(smsReceiver, filter);
            registered = true;
        }
    }

    public void unregisterSmsReceiver() {
        if (registered) {
            context.unregisterReceiver(smsReceiver);
            registered = false;
        }
    }

    /**
     * Does nothing while a countdown is running. A status error or network failure goes to
     * CaptchaCallback with a message and starts no countdown. This override does not call the base
     * handleStatusError.
     */
    public void requestCaptcha(String telephone, String type, String act) {
        if (countdown == 0) {
            HashMap<String, String> params = new HashMap<>();
            params.put("telephone", telephone);
            params.put("type", type);
            params.put("act", act);

            new ApiRequest(context) {
                @Override
                protected void handleStatusError(int status, JsonObject data, String msg) {
                    if (captchaCallback != null) {
                        captchaCallback.onResult(false, msg);
                    }
                }
            }.setParams(params)
                    .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JsonObject data) {
                            if (captchaCallback != null) {
                                captchaCallback.onResult(true, null);
                            }

                            // Counts from 60 with a pre-decrement, so ticks run from 59 down to 1,
                            // one second apart, followed by a finished tick carrying the current
                            // countdown.
                            countdownThread = new Thread() {
                                @Override
                                public void run() {
                                    countdown = 60;
                                    while (--countdown > 0) {
                                        if (countdownCallback != null) {
                                            // The runnable reads countdown when it runs on the
                                            // main thread, not when it is posted, so the number
                                            // shown can already be lower.
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (countdownCallback != null) {
                                                        countdownCallback.onCountdownTick(false, countdown);
                                                    }
                                                }
                                            });
                                        }

                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            countdown = 0;

                                            if (countdownCallback != null) {
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (countdownCallback != null) {
                                                            countdownCallback.onCountdownTick(true, countdown);
                                                        }
                                                    }
                                                });
                                            }

                                            return;
                                        }
                                    }

                                    if (countdownCallback != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (countdownCallback != null) {
                                                    countdownCallback.onCountdownTick(true, countdown);
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            countdownThread.start();
                        }

                        @Override
                        public void onError(VolleyError error) {
                            if (captchaCallback != null) {
                                captchaCallback.onResult(false, context.getString(R.string.network_error));
                            }
                        }
                    }).request(Request.Method.POST, "common/getCaptcha");
        }
    }

    /**
     * Unregisters the receiver and drops the context and callbacks. A running countdown thread
     * keeps going, but with a null callback it posts nothing.
     */
    public void release() {
        unregisterSmsReceiver();
        context = null;
        captchaCallback = null;
        smsCodeCallback = null;
        countdownCallback = null;
    }

    public void setCaptchaCallback(CaptchaCallback callback) {
        captchaCallback = callback;
    }

    public void setSmsCodeCallback(SmsCodeCallback callback) {
        smsCodeCallback = callback;
    }

    public void setCountdownCallback(CountdownCallback callback) {
        countdownCallback = callback;
    }

    /**
     * sendSuccess true comes with a null msg; false carries the server message or the network
     * error text.
     */
    public interface CaptchaCallback {
        void onResult(boolean sendSuccess, String msg);
    }

    public interface SmsCodeCallback {
        void onCodeReceived(String code);
    }

    /**
     * finished is false for each running tick and true at the end or after an interrupt.
     */
    public interface CountdownCallback {
        void onCountdownTick(boolean finished, int countdown);
    }

}
