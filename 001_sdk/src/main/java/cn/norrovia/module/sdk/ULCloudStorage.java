/*
 * Keeps one player's save record in step between device storage and a remote HTTP save service.
 * Init reads config, registers event listeners, moves an older local key into the current one, and
 * loads the local record. A get request from the game starts a login event. The login callback
 * downloads the server record, picks local or server by version or by asking the user, stores the
 * winner and answers every queued caller. A timer and the lifecycle hooks upload the local record
 * whenever its JSON differs from the last known server copy. The flags, fail counter, callback
 * queue and both records are shared across these asynchronous callbacks.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.module.ModuleListener;
import cn.norrovia.utils.DataCodec;
import cn.norrovia.utils.DialogHelper;
import cn.norrovia.utils.ULHttpUtil;
import cn.norrovia.utils.ULJsonUtil;
import cn.norrovia.utils.LocalStorage;
import cn.norrovia.utils.ResourceUtils;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.scheduler.core.TaskScheduler;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import events.core.dispatch.Event;
import events.core.dispatch.EventDispatcher;

public class ULCloudStorage extends ULModuleBase implements ModuleListener {

	private final static String logTag = "ULCloudStorage";
	/**
	 * Static; set from every successful download reply and sent back on upload; cleared on logout.
	 */
	private static String token = "";

	public interface Action {
		void invoke();
	}

	public interface BiCallback<T1, T2> {
		void onComplete(T1 first, T2 second);
	}

	public interface Callback<T> {
		void onResult(T result);
	}

	private static Activity activity;
	private static String baseUrl;
	private static String gameId;
	private static String channelId;
	private static String secret;

	/**
	 * True when config i_sdk_cloud_storage_mode is 1; when false, sync answers with local data and
	 * false, and every upload path returns at once.
	 */
	private boolean isStart = true;
	// 是否已同步过云存档
	private boolean isSyncCloudStorage = false;
	/**
	 * True from the start of a sync until syncSuccessCallback or syncFailCallback runs; while
	 * true, new requests are only queued, so one login and one download serve them all.
	 */
	private boolean isSyncing = false;
	// 是否拦截设置存档请求
	private boolean isBlockSetRequest = false;
	// 同步服务器存档的时候：是否强制要求同步成功
	private boolean forceSyncSuccessfully = false;
	/**
	 * Set only when this class dispatches the login event itself; the login callback reads and
	 * clears it, so cover is true only for logins this class did not start.
	 */
	private boolean isAutoLoginRequested = false;
	/**
	 * Callers waiting on the current sync; both sync callbacks drain it in first-in order.
	 */
	private List<BiCallback<CloudStorageItem, Boolean>> syncCallbackList = new ArrayList<>();
	/**
	 * Raised only by syncFailCallback and reset on logout; once it reaches maxFailCount, sync
	 * answers with local data without trying again.
	 */
	private int getUserCloudStorageFailCount = 0;

	private int maxFailCount = 5;
	// 当前存档
	private CloudStorageItem localUserData = null;
	// 服务器存档
	private CloudStorageItem serviceUserData = null;

	/**
	 * Created in onInitModule before onCopChanged schedules on it, and cancelled in
	 * onDisposeModule.
	 */
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Ends a failed sync. Every queued caller gets the local record and false, or null when
	 * forceSyncSuccessfully is set. The get handler reports that null as code 0.
	 */
	private Callback<String> syncFailCallback = new Callback<String>() {
		@Override
		public void onResult(String errorMsg) {
			Callback<Void> finish = new Callback<Void>() {
				@Override
				public void onResult(Void result) {
					isSyncing = false;
					getUserCloudStorageFailCount++;
					while (syncCallbackList.size() > 0) {
						BiCallback<CloudStorageItem, Boolean> biCallback = syncCallbackList.get(0);
						syncCallbackList.remove(0);
						biCallback.onComplete(forceSyncSuccessfully ? null : localUserData, false);
					}
				}
			};
			ULLog.error(logTag, "温馨提示:同步服务器存档失败：" + errorMsg);

			// 服务器也无直接失败
			finish.onResult(null);
		}
	};
	/**
	 * Ends a successful sync. judgeUserData picks a record, and its fields are copied into a new
	 * localUserData object. That keeps local and server as separate instances, so later game saves
	 * make their JSON differ and trigger an upload.
	 */
	private Callback<Boolean> syncSuccessCallback = new Callback<Boolean>() {
		@Override
		public void onResult(final Boolean cover) {
			judgeUserData(new Callback<CloudStorageItem>() {
				@Override
				public void onResult(CloudStorageItem userData) {
					isSyncing = false;
					isSyncCloudStorage = true;
					localUserData = new CloudStorageItem();
					localUserData.openId = userData.openId;
					localUserData.version = userData.version;
					localUserData.content = userData.content;
					localUserData.userId = userData.userId;
					localUserData.uploadTime = userData.uploadTime;
					// The chosen record is stored before any waiting caller is answered.
					saveLocalStorage();
					ULLog.info(logTag, "syncCallbackList:size:" + syncCallbackList.size());
					while (syncCallbackList.size() > 0) {
						BiCallback<CloudStorageItem, Boolean> biCallback = syncCallbackList.get(0);
						syncCallbackList.remove(0);
						biCallback.onComplete(localUserData, true);
					}
					// 用选定的存档覆盖客户端存档
					if (cover) {
						// Only when cover is true, and only after the queue is drained, is the
						// chosen content pushed to the game to replace its own save.
						JsonObject data = new JsonObject();
						data.set("data", localUserData.content);
						NorroViaManager.JsonRpcCall("/c/coverLocalStorage", data);
					}
				}
			});
		}
	};

	/**
	 * Fixed key for the current format; getCompatStorageKey is the older one.
	 */
	private String getLocalStorageKey() {
		return "NORROVIA_CloudStorage";
	}

	/**
	 * Downloads the record for localUserData.openId and answers (data, err). Reply layout: one
	 * code byte; for code 1 or 2, two little-endian ints (version, then token) follow; for code 1
	 * the remaining bytes are a DataCodec payload. Outcomes: code 1 gives the decoded string, code
	 * 2 gives "" (no save), any other code gives null with err "code==N", and a parse exception
	 * gives "" with an err. Callers must test err first.
	 */
	private void getUserCloudStorage(final BiCallback<String, String> callback) {
		ULLog.info(logTag, "getUserCloudStorage");

		
		String userId = localUserData.openId;

		ULLog.info(logTag, "getUserCloudStorage:baseUrl:" + baseUrl);
		ULLog.info(logTag, "getUserCloudStorage:gameId:" + gameId);
		ULLog.info(logTag, "getUserCloudStorage:channelId:" + channelId);
		ULLog.info(logTag, "getUserCloudStorage:secret:" + (TextUtils.isEmpty(secret) ? "" : "******"));
		ULLog.info(logTag, "getUserCloudStorage:userId:" + userId);

		if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channelId)
				|| TextUtils.isEmpty(secret) || TextUtils.isEmpty(userId)) {
			ULLog.info(logTag, "getUserCloudStorage:重要参数缺失");
			ULAccountTask.reportEvent("S_533", "0", "重要参数缺失");
			callback.onComplete(null, "重要参数缺失");
			return;
		}
		// Sends the local version, floored at 0, so a negative stored version is never sent.
		int version = Math.max(0, localUserData.version);
		final String url = String.format(
				"%s/getuserdatav8?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s&platform=2",
				baseUrl, gameId, channelId, secret, version, userId);
		ULLog.info(logTag, "getUserCloudStorage:url:" + url.replace(secret, "******"));

		Map<String, String> headers = new HashMap<>();
		headers.put("bCheck", "1");

		ULHttpUtil.request(new ULHttpUtil.Request(url, headers, new HashMap(), ULHttpUtil.Method.GET),
				new ULHttpUtil.Callback.BytesCallback() {
					@Override
					public void onResult(byte[] result) {
						ULLog.info(logTag, "onResponse: length:" + result.length);

						// 解析异常时按失败回调
						String data = "";
						String err = null;
						ByteArrayInputStream byteArrayInputStream = null;
						DataInputStream dataInputStream = null;
						try {
							byteArrayInputStream = new ByteArrayInputStream(result);
							dataInputStream = new DataInputStream(byteArrayInputStream);
							int code = dataInputStream.readByte();
							ULLog.info(logTag, "getUserCloudStorage:code=" + code);
							String resultErr = String.format("code==%s", code);
							String resultData = null;

							if (code == 1 || code == 2) {
								// DataInputStream reads big-endian, so the bytes are reversed: 05
								// 00 00 00 reads as 0x05000000 and reverses to 5.
								int serviceVersion = Integer.reverseBytes(dataInputStream.readInt());
								ULLog.info(logTag, "getUserCloudStorage:version=" + serviceVersion);

								// 上传存档时需要携带的token
								token = "" + Integer.reverseBytes(dataInputStream.readInt());
								ULLog.info(logTag, "getUserCloudStorage:token=" + token);

								if (code == 1) {
									// 9 is the code byte plus two 4-byte ints; a 109-byte reply
									// leaves 100 payload bytes.
									byte[] encData = new byte[result.length - 9];
									dataInputStream.read(encData, 0, encData.length);
									byte[] deData = DataCodec.decode(encData);
									resultData = new String(deData);
								} else {
									resultData = "";
								}
								resultErr = null;
							}
							ULAccountTask.reportEvent("S_533", String.valueOf(code), "");
							data = resultData;
							err = resultErr;
						} catch (Exception e) {
							e.printStackTrace();
							ULLog.error(logTag, "GetUserCloudStorage:解析服务器数据异常");
							ULLog.error(logTag, "GetUserCloudStorage:try catch:" + e.getMessage());
							ULAccountTask.reportEvent("S_533", "0", "服务器数据解析异常");
							err = "服务器数据解析异常";
						} finally {
							try {
								if (dataInputStream != null) {
									dataInputStream.close();
								}
								if (byteArrayInputStream != null) {
									byteArrayInputStream.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Always called once per reply, after the streams are closed.
						callback.onComplete(data, err);
					}

					@Override
					public void onError(final String message) {
						ULLog.error(logTag, "onError:" + message);
						ULAccountTask.reportEvent("S_533", "0", message);

						callback.onComplete(null, message);
					}
				});
	}

	/**
	 * Same protocol as getUserCloudStorage but for a given channel uid, always with version 0. It
	 * does not touch localUserData, but it still overwrites the static upload token.
	 */
	private void getUserCloudStorageByChannelUid(String channelUid, final BiCallback<String, String> callback) {
		ULLog.info(logTag, "getUserCloudStorageByChannelUid");

		String userId = channelUid;

		ULLog.info(logTag, "getUserCloudStorageByChannelUid:baseUrl:" + baseUrl);
		ULLog.info(logTag, "getUserCloudStorageByChannelUid:gameId:" + gameId);
		ULLog.info(logTag, "getUserCloudStorageByChannelUid:channelId:" + channelId);
		ULLog.info(logTag, "getUserCloudStorageByChannelUid:secret:" + (TextUtils.isEmpty(secret) ? "" : "******"));
		ULLog.info(logTag, "getUserCloudStorageByChannelUid:userId:" + userId);

		if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channelId)
				|| TextUtils.isEmpty(secret) || TextUtils.isEmpty(userId)) {
			ULLog.info(logTag, "getUserCloudStorageByChannelUid:重要参数缺失");
			ULAccountTask.reportEvent("S_533", "0", "重要参数缺失");
			callback.onComplete(null, "重要参数缺失");
			return;
		}
		int version = 0;
		final String url = String.format(
				"%s/getuserdatav8?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s&platform=2",
				baseUrl, gameId, channelId, secret, version, userId);
		ULLog.info(logTag, "getUserCloudStorageByChannelUid:url:" + url.replace(secret, "******"));

		Map<String, String> headers = new HashMap<>();
		headers.put("bCheck", "1");

		ULHttpUtil.request(new ULHttpUtil.Request(url, headers, new HashMap(), ULHttpUtil.Method.GET),
				new ULHttpUtil.Callback.BytesCallback() {
					@Override
					public void onResult(byte[] result) {
						ULLog.info(logTag, "getUserCloudStorageByChannelUid:onResponse: length:" + result.length);

						// 解析异常时按失败回调
						String data = "";
						String err = null;
						ByteArrayInputStream byteArrayInputStream = null;
						DataInputStream dataInputStream = null;
						try {
							byteArrayInputStream = new ByteArrayInputStream(result);
							dataInputStream = new DataInputStream(byteArrayInputStream);
							int code = dataInputStream.readByte();
							ULLog.info(logTag, "getUserCloudStorageByChannelUid:code=" + code);
							String resultErr = String.format("code==%s", code);
							String resultData = null;

							if (code == 1 || code == 2) {
								int serviceVersion = Integer.reverseBytes(dataInputStream.readInt());
								ULLog.info(logTag, "getUserCloudStorageByChannelUid:version=" + serviceVersion);

								// 上传存档时需要携带的token
								token = "" + Integer.reverseBytes(dataInputStream.readInt());
								ULLog.info(logTag, "getUserCloudStorageByChannelUid:token=" + token);

								if (code == 1) {
									byte[] encData = new byte[result.length - 9];
									dataInputStream.read(encData, 0, encData.length);
									byte[] deData = DataCodec.decode(encData);
									resultData = new String(deData);
								} else {
									resultData = "";
								}
								resultErr = null;
							}
							ULAccountTask.reportEvent("S_533", String.valueOf(code), "");
							data = resultData;
							err = resultErr;
						} catch (Exception e) {
							e.printStackTrace();
							ULLog.error(logTag, "getUserCloudStorageByChannelUid:解析服务器数据异常");
							ULLog.error(logTag, "getUserCloudStorageByChannelUid:try catch:" + e.getMessage());
							ULAccountTask.reportEvent("S_533", "0", "服务器数据解析异常");
							err = "服务器数据解析异常";
						} finally {
							try {
								if (dataInputStream != null) {
									dataInputStream.close();
								}
								if (byteArrayInputStream != null) {
									byteArrayInputStream.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						callback.onComplete(data, err);
					}

					@Override
					public void onError(final String message) {
						ULLog.error(logTag, "getUserCloudStorageByChannelUid:onError:" + message);
						ULAccountTask.reportEvent("S_533", "0", message);

						callback.onComplete(null, message);
					}
				});
	}

	/**
	 * Key of the older local format. Besides the config id it carries channelId, so it must be
	 * read after channelId is set. It is read only during migration and then cleared.
	 */
	private String getCompatStorageKey() {// 兼容v7的云存档:带上渠道号
		String appid = ULTool.getCopString("s_sdk_cloud_storage_id", "0");
		return "CloudStorage_Key_" + appid + "_" + channelId;
	}

	/**
	 * Chooses between local and server. With no server record, local wins. If local has progress
	 * (version > 0) and the userIds differ, the user decides in a dialog. Otherwise server wins
	 * only with a strictly higher version: local 3 and server 5 picks server, while local 5 and
	 * server 5 keeps local.
	 */
	private void judgeUserData(final Callback<CloudStorageItem> callback) {
		ULLog.info(logTag, "judgeUserData");

		if (serviceUserData == null) {
			ULLog.error(logTag, "judgeUserData:同步服务器存档失败, 请联系管理员!");
			callback.onResult(localUserData);
			return;
		}

		ULLog.info(logTag, "judgeUserData:localUserData.version:" + localUserData.version);
		ULLog.info(logTag, "judgeUserData:serviceUserData.version:" + serviceUserData.version);
		ULLog.info(logTag, "judgeUserData:localUserData.userId:" + localUserData.userId);
		ULLog.info(logTag, "judgeUserData:serviceUserData.userId:" + serviceUserData.userId);

		if (localUserData.version > 0 && !serviceUserData.userId.equals(localUserData.userId)) {
			Activity activity = NorroViaManager.getActivity();
			String message1 = ResourceUtils.getString(this.activity, "ul_cloud_storage_conflict_message", "检测到您的账号之前已有存档进度，存档时间为：(%s)；使用该进度将会覆盖您的当前进度，是否使用该存档进度？");
			String time = ResourceUtils.getString(this.activity, "ul_cloud_storage_unknown", "未知");
			if (serviceUserData.uploadTime > 0) {
				time = ULTool.formatTime(serviceUserData.uploadTime, "yyyy-MM-dd HH:mm:ss:SSS");
			}
			message1 = String.format(message1, time);
			String btn0 = ResourceUtils.getString(this.activity, "ul_cloud_storage_yes", "是");
			String btn1 = ResourceUtils.getString(this.activity, "ul_cloud_storage_no", "否");

			// The first button and first listener use btn1 (no) and keep local; the second use
			// btn0 (yes) and take the server save the message offers.
			DialogHelper.getInstance().showDialog(activity, message1, btn1, btn0, new DialogHelper.OnActionListener() {
				@Override
				public void onAction(View view) {
					ULLog.info(logTag, "JudgeUserData:onAction:使用本地存档");

					// 使用本地存档但操作需要覆盖服务器存档, 需要把服务器版本写上自己的版本
					localUserData.version = Math.max(serviceUserData.version, localUserData.version) + 1;
					callback.onResult(localUserData);

					// 立即覆盖服务器 --- 注意死循环
					setUserCloudStorage(null);
				}
			}, new DialogHelper.OnActionListener() {
				@Override
				public void onAction(View view) {
					ULLog.info(logTag, "JudgeUserData:onAction:使用服务器存档");

					callback.onResult(serviceUserData);
				}
			});
		} else if (serviceUserData.version > localUserData.version) {
			ULLog.info(logTag, "judgeUserData：版本对比，自动选择服务器存档");
			callback.onResult(serviceUserData);
		} else {
			ULLog.info(logTag, "judgeUserData：版本对比，自动选择本地存档");
			callback.onResult(localUserData);
		}
	}

	/**
	 * An empty or missing value parses as "{}". The stored openId is always replaced with the
	 * manager's current openId.
	 */
	private void loadLocalStorage() {
		ULLog.info(logTag, "loadLocalStorage");
		LocalStorage.read(NorroViaManager.getActivity(), getLocalStorageKey(), new LocalStorage.ReadCallback() {
			@Override
			public void onResult(String localJson) {
				if (TextUtils.isEmpty(localJson)) {
					localJson = "{}";
				}
				localUserData = CloudStorageTool.parseCloudStorageItem(localJson);
				localUserData.openId = NorroViaManager.getOpenId();

				ULLog.info(logTag, "loadLocalStorage:localUserData:" + localUserData.content);
			}
		});
	}

	/**
	 * If the old key holds data, it is cleared and the same JSON is written under the current key.
	 * Either way loadLocalStorage runs next, so localUserData is always finally set by the
	 * current-key read.
	 */
	private void loadLocalStorageCompat() {
		ULLog.info(logTag, "loadLocalStorageCompat:storageKeyV7:" + getCompatStorageKey());
		ULLog.info(logTag, "loadLocalStorageCompat:storageKey:" + getLocalStorageKey());

		ULLog.info(logTag, "从v7存档迁移");
		LocalStorage.read(NorroViaManager.getActivity(), getCompatStorageKey(), new LocalStorage.ReadCallback() {
			@Override
			public void onResult(String localJson) {
				ULLog.info(logTag, "loadLocalStorageCompat:onResult:" + localJson);
				if (!TextUtils.isEmpty(localJson)) {
					localUserData = CloudStorageTool.parseCloudStorageItem(localJson);
					localUserData.openId = NorroViaManager.getOpenId();

					ULLog.info(logTag, "loadLocalStorageCompat:localUserData:" + localUserData.content);

					// 写入新版本存档
					LocalStorage.write(NorroViaManager.getActivity(), getCompatStorageKey(), "");
					LocalStorage.write(NorroViaManager.getActivity(), getLocalStorageKey(), localJson);
				} else {
					ULLog.info(logTag, "loadLocalStorageCompat:v7存档为空无需迁移");
				}
				loadLocalStorage();
			}
		});
	}

	/**
	 * Re-reads config on init and on every cop update. The scheduler task and any earlier
	 * timerTask are cancelled before a new one is made, so this method leaves one upload loop. If
	 * the mode turns off, the old timerTask keeps firing, but onTimerLoop returns at its isStart
	 * check.
	 */
	private void onCopChanged() {
		ULLog.info(logTag, "onCopChanged");

		// 存档上传方式

		isStart = ULTool.getCopInt("i_sdk_cloud_storage_mode", 1) == 1;
		// 同步服务器存档的时候：是否强制要求同步成功
		forceSyncSuccessfully = ULTool.getCopInt("i_sdk_cloud_storage_force_sync_successfully", 0) == 1;
		// 同步服务器存档的时候：获取存档失败的时候重试次数
		maxFailCount = ULTool.getCopInt("i_sdk_cloud_storage_max_failCount", 5);
		// A zero or negative retry count from config becomes 1, so at least one sync is tried.
		if (maxFailCount < 1) {
			maxFailCount = 1;
		}
		if (TaskScheduler.getInstance().hasTask("loop-time-task")) {
			TaskScheduler.getInstance().cancel("loop-time-task");
		}
		if (isStart) {
			// 存档定时上传时间毫秒
			int span = ULTool.getCopInt("i_sdk_cloud_storage_upload_span", 120000);
			ULLog.info(logTag, "upload span:" + span);
			// Spans under 10 s fall back to the default: 5000 becomes 120000.
			if (span < 10000) {
				span = 120000;
			}
			if (timerTask != null) {
				timerTask.cancel();
			}
			timerTask = new TimerTask() {
				@Override
				public void run() {
					ULLog.info(logTag, "onCopChanged:run:onTimerLoop");
					onTimerLoop();
				}
			};
			// The first run is scheduled for now, then it repeats every span ms.
			timer.schedule(timerTask, new Date(System.currentTimeMillis()), span);
		}
	}

	/**
	 * Uploads only after a finished sync, and only when the local JSON differs from the last known
	 * server JSON. Example: after sync both are version 3. The game saves new content, so they
	 * differ; local becomes 4, is stored, and is uploaded. On code 1 the server copy is set equal,
	 * so the next tick is "no change".
	 */
	private void onTimerLoop() {

		ULLog.info(logTag, "onTimerLoop");

		if (!isStart) {
			ULLog.info(logTag, "onTimerLoop:isStart:false");
			return;
		}
		if (!isSyncCloudStorage) {
			ULLog.info(logTag, "onTimerLoop:isSyncCloudStorage:false");
			return;
		}
		if (serviceUserData == null) {
			ULLog.info(logTag, "onTimerLoop:isStart:serviceUserData:null");
			return;
		}
		// Compares the whole JSON, version and uploadTime included, not just content.
		if (localUserData != null && serviceUserData != null
				&& localUserData.toJsonString().equals(serviceUserData.toJsonString())) {
			ULLog.info(logTag, "onTimerLoop:no change");
			return;
		}

		// The version is bumped and stored before the upload, so a failed upload still leaves the
		// higher version on the device.
		localUserData.version++;

		saveLocalStorage();

		// 存档上传
		setUserCloudStorage(null);
	}

	private void saveLocalStorage() {
		ULLog.info(logTag, "saveLocalStorage");
		String localJson = "{}";
		// A null record is stored as "{}".
		if (localUserData != null) {
			localJson = localUserData.toJsonString();
		}
		LocalStorage.write(NorroViaManager.getActivity(), getLocalStorageKey(), localJson);
	}

	/**
	 * Uploads localUserData with the token from the last download. The body is the record's UTF-8
	 * JSON passed through DataCodec.encode. A reply with code 1 copies every local field into
	 * serviceUserData, which is what the change checks compare against. Any other code, or a
	 * request error, reports false when a callback is given.
	 */
	private void setUserCloudStorage(final Callback<Boolean> callback) {
		ULLog.info(logTag, "setUserCloudStorage");

		
		String userId = localUserData.openId;

		ULLog.info(logTag, "setUserCloudStorage:openId:" + localUserData.openId);
		ULLog.info(logTag, "setUserCloudStorage:version:" + localUserData.version);
		ULLog.info(logTag, "setUserCloudStorage:baseUrl:" + baseUrl);
		ULLog.info(logTag, "setUserCloudStorage:gameId:" + gameId);
		ULLog.info(logTag, "setUserCloudStorage:channelId:" + channelId);
		ULLog.info(logTag, "setUserCloudStorage:secret:" + (TextUtils.isEmpty(secret) ? "" : "******"));
		ULLog.info(logTag, "setUserCloudStorage:userId:" + userId);
		ULLog.info(logTag, "setUserCloudStorage:token:" + token);

		if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channelId)
				|| TextUtils.isEmpty(secret) || TextUtils.isEmpty(userId)) {
			ULLog.info(logTag, "setUserCloudStorage:重要参数缺失");
			callback.onResult(false);
			return;
		}
		int version = Math.max(0, localUserData.version);
		final String url = String.format(
				"%s/saveuserdatav8?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s&token=%s&platform=2",
				baseUrl, gameId, channelId, secret, version, userId, token);
		ULLog.info(logTag, "setUserCloudStorage:url:" + url.replace(secret, "******"));

		// The stamp is written on the local record itself before serializing, so the upload
		// carries it. The record keeps it even if the upload fails, and the next change check
		// still sees a difference.
		localUserData.uploadTime = System.currentTimeMillis();
		byte[] oriData = localUserData.toJsonString().getBytes(Charset.forName("utf-8"));
		byte[] encData = DataCodec.encode(oriData);
		ULLog.info(logTag, "origin data length:" + oriData.length);
		ULLog.info(logTag, "post data length:" + encData.length);

		Map<String, String> headers = new HashMap<>();
		headers.put("bCheck", "1");

		ULHttpUtil.request(new ULHttpUtil.Request(url, headers, encData, ULHttpUtil.Method.POST),
				new ULHttpUtil.Callback.JsonCallback() {
					@Override
					public void onJsonResult(JsonValue result) {
						JsonObject json = ULJsonUtil.asJsonObject(result, null);
						int code = ULTool.getInt(json, "code", 0);
						String msg = ULTool.getString(json, "msg", "");

						ULLog.info(logTag, "code=" + code);
						ULLog.info(logTag, "msg=" + msg);

						if (code == 1) {
							if (serviceUserData == null) {
								serviceUserData = new CloudStorageItem();
							}
							serviceUserData.openId = localUserData.openId;
							serviceUserData.version = localUserData.version;
							serviceUserData.content = localUserData.content;
							serviceUserData.userId = localUserData.userId;
							serviceUserData.uploadTime = localUserData.uploadTime;

							if (callback != null) {
								callback.onResult(true);
							}
						} else if (callback != null) {
							callback.onResult(false);
						}
					}

					@Override
					public void onError(final String message) {
						ULLog.error(logTag, "setUserCloudStorage:onError:" + message);

						if (callback != null) {
							callback.onResult(false);
						}
					}
				});
	}

	// 从服务器同步获取用户存档数据
	private void syncServiceUserCloudStorage(final BiCallback<CloudStorageItem, Boolean> callback) {
		// Checks run in this order: disabled answers local and false; already synced answers local
		// and true; too many failures answers local and false; a sync in flight just queues.
		// Otherwise a new sync starts by dispatching the login event. Its result arrives later
		// through the eventOnUserLoginCallback listener.
		ULLog.info(logTag, "syncServiceUserCloudStorage");

		if (!isStart) {
			ULLog.info(logTag, "syncServiceUserCloudStorage:isStart:false");
			callback.onComplete(localUserData, false);
			return;
		}
		if (isSyncCloudStorage) {
			ULLog.info(logTag, "syncServiceUserCloudStorage:isSyncCloudStorage:true");
			callback.onComplete(localUserData, true);
			return;
		}

		if (getUserCloudStorageFailCount >= maxFailCount) {
			ULLog.info(logTag, "syncServiceUserCloudStorage:getUserCloudStorageFailCount >= maxFailCount");
			callback.onComplete(localUserData, false);
			return;
		}

		if (isSyncing) {
			ULLog.info(logTag, "syncServiceUserCloudStorage:isSyncing:true");
			syncCallbackList.add(callback);
			return;
		}

		isSyncing = true;
		// Queued before dispatching, so both the immediate no-listener failure and the later login
		// result drain this callback too.
		syncCallbackList.add(callback);

		// 尝试登录获取 openId
		ULLog.info(logTag, "获取存档前，自动调起登录");
		isAutoLoginRequested = true;
		JsonObject params = new JsonObject();
		params.set("force", false);
		if (EventDispatcher.getInstance().hasListener("eventOnUserLogin")) {
			EventDispatcher.getInstance().dispatch("eventOnUserLogin", params);
		} else {
			// With no login listener the sync fails at once, and the failure counts toward
			// maxFailCount.
			syncFailCallback.onResult("无登录功能");
		}
	}

	// 自动登录后从服务器同步获取用户存档数据
	private void syncServiceUserCloudStorageAction(final boolean cover) {
		// Runs after login with localUserData.openId already set. A download error fails the sync.
		// A non-empty result becomes serviceUserData. An empty result, or a null one when not
		// forced, makes the server copy from local. Anything else fails.
		ULLog.info(logTag, "syncServiceUserCloudStorageAction:cover:" + cover);

		getUserCloudStorage(new BiCallback<String, String>() {
			@Override
			public void onComplete(String result, String err) {
				ULLog.info(logTag, "syncServiceUserCloudStorageAction err:" + err);
				ULLog.info(logTag, "syncServiceUserCloudStorageAction result:" + result);

				if (!TextUtils.isEmpty(err)) {
					syncFailCallback.onResult("获取云存档失败:" + err);
					return;
				}
				// Set by /c/userLogin; any error-free download clears it here. Game save requests
				// are ignored from a game-started login until the server copy is known.
				if (isBlockSetRequest) {
					ULLog.info(logTag, "syncServiceUserCloudStorageAction：客户端请求同步成功，取消拦截上传");
					isBlockSetRequest = false;
				} else {
					ULLog.info(logTag, "syncServiceUserCloudStorageAction：sdk请求同步成功，不取消拦截上传");
				}
				if (!TextUtils.isEmpty(result)) {// 说明获取到了存档数据
					ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:" + result);
					serviceUserData = CloudStorageTool.parseCloudStorageItem(result);
					ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:openId:" + serviceUserData.openId);
					ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:content:" + serviceUserData.content);
					ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:version:" + serviceUserData.version);
					ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:userId:" + serviceUserData.userId);
					String formatTime = ULTool.formatTime(serviceUserData.uploadTime, "yyyy-MM-dd HH:mm:ss:SSS");
					ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:uploadTime:" + serviceUserData.uploadTime);
					ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:formatTime:" + formatTime);

					syncSuccessCallback.onResult(cover);
				} else if (TextUtils.equals(result, "") || (result == null && !forceSyncSuccessfully)) {// 成功但是无数据，或失败但不强制成功
					if (TextUtils.equals(result, "")) {
						ULLog.info(logTag, "syncServiceUserCloudStorageAction：成功同步服务器，但无数据,使用本地存档:"
								+ localUserData.toString());
					} else if (result == null && !forceSyncSuccessfully) {
						ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档失败,但不强制成功,使用本地存档:"
								+ localUserData.toString());
					}
					// 使用本地存档并需要上传本地存档(设置serviceUserData可以触发本地存档逻辑)
					serviceUserData = new CloudStorageItem();
					serviceUserData.openId = localUserData.openId;
					serviceUserData.version = localUserData.version;
					serviceUserData.content = localUserData.content;
					serviceUserData.userId = localUserData.userId;
					serviceUserData.uploadTime = localUserData.uploadTime;
					serviceUserData.version--; // 强制上传本地存档

					syncSuccessCallback.onResult(cover);
				} else {
					syncFailCallback.onResult("获取云存档失败，强制要求同步");
				}
			}
		});
	}

	private void registerEvents() {
		// Applies new config each time the cop data updates.
		EventDispatcher.getInstance().addListener("eventOnCopUpdate", -1, new Event.Listener() {
			@Override
			public void onEvent(Event event) {
				onCopChanged();
			}
		});

		EventDispatcher.getInstance().addListener("eventOnUserLoginCallback", -1, new Event.Listener() {
			@Override
			public void onEvent(Event event) {
				JsonObject data = (JsonObject) event.data;

				ULLog.info(logTag, "userLoginCallback:" + data);
				// Read before the flag is cleared. A login this class started yields cover false;
				// any other login yields cover true.
				final boolean cover = !isAutoLoginRequested;
				isAutoLoginRequested = false;
				int code = ULTool.getInt(data, "code", 0);
				if (code == 1) {
					data = ULTool.getJsonObject(data, "loginData", null);

					ULLog.info(logTag, "loginData:" + data);
					if (null != data) {
						final String openId = ULTool.getString(data, "openId", "");
						if (!TextUtils.isEmpty(openId) && !"null".equals(openId)) {
							final String message = ResourceUtils.getString(activity, "ul_cloud_storage_new_account_message",
									"检测到您登录了新的账号，将会覆盖本地存档(可能导致未及时上传存档丢失)，是否继续？");
							// A different account logs in over a device that already has an
							// openId, so the user must confirm wiping the local save.
							if (!TextUtils.isEmpty(localUserData.openId) && !openId.equals(localUserData.openId)) {
								String btn0 = ResourceUtils.getString(activity, "ul_cloud_storage_continue", "继续");
								String btn1 = ResourceUtils.getString(activity, "ul_cloud_storage_exit", "退出");

								DialogHelper.getInstance().showDialog(activity, message, btn0, btn1, new DialogHelper.OnActionListener() {
									@Override
									public void onAction(View view) {
										// The stored value is cleared, then overwritten by
										// saveLocalStorage with an empty record that carries the
										// new openId. serviceUserData is reset so the next judge
										// starts fresh.
										LocalStorage.write(activity, getLocalStorageKey(), null);
										localUserData = CloudStorageTool.parseCloudStorageItem("{}");
										localUserData.openId = openId;
										serviceUserData = null;
										saveLocalStorage();

										syncServiceUserCloudStorageAction(cover);
									}
								}, new DialogHelper.OnActionListener() {
									@Override
									public void onAction(View view) {
										// Exit puts the old openId back in the manager before
										// quitting the game.
										NorroViaManager.setOpenId(localUserData.openId);
										NorroViaManager.exitGame();
									}
								});
							} else {
								// Same account, or no earlier account: just adopt the openId and
								// download.
								localUserData.openId = openId;

								syncServiceUserCloudStorageAction(cover);
							}
							return;
						}
					}
				}
				// Any non-1 code, or missing loginData or openId, ends the sync as a failure.
				syncFailCallback.onResult("登录失败");
			}
		});

		// Runs the config read once at registration, so the upload loop starts with init.
		onCopChanged();
	}

	// 上传本地存档数据
	private void syncUploadLocalCloudStorage(final Callback<Boolean> callback) {
		// Same gates and version bump as onTimerLoop, but each skip reports false to the callback.
		// It serves immediate uploads requested by the game.
		ULLog.info(logTag, "syncUploadLocalCloudStorage");

		if (!isStart) {
			ULLog.info(logTag, "syncUploadLocalCloudStorage:isStart:false");
			callback.onResult(false);
			return;
		}
		if (!isSyncCloudStorage) {
			ULLog.info(logTag, "syncUploadLocalCloudStorage:isSyncCloudStorage:false");
			callback.onResult(false);
			return;
		}
		if (serviceUserData == null) {
			ULLog.info(logTag, "syncUploadLocalCloudStorage:isStart:serviceUserData:null");
			callback.onResult(false);
			return;
		}
		if (localUserData != null && serviceUserData != null
				&& localUserData.toJsonString().equals(serviceUserData.toJsonString())) {
			ULLog.info(logTag, "syncUploadLocalCloudStorage:no change");
			callback.onResult(false);
			return;
		}

		localUserData.version++;
		saveLocalStorage();

		// 存档上传
		setUserCloudStorage(callback);
	}

	@Override
	public void onInitModule() {
		ULLog.info(logTag, "onInitModule");

		// Created before registerEvents, because its final onCopChanged call schedules on this
		// timer.
		timer = new Timer();
		activity = NorroViaManager.getActivity();

		baseUrl = ULTool.getCopString("s_sdk_cloud_storage_base_url", "https://gamedata.cloudsave.example");
		gameId = ULConfig.getGameId();

		// An empty channel id from config falls back to cop_channel_id.
		channelId = ULTool.getCopString("s_sdk_cloud_storage_channel_id", "0");
		if (TextUtils.isEmpty(channelId)) {
			channelId = ULTool.getCopString("cop_channel_id", "0");
		}
		secret = ULTool.getCopString("s_sdk_cloud_storage_secret", "");

		registerEvents();

		loadLocalStorageCompat();

	}

	@Override
	public JsonObject onSupportCheck(JsonObject data) {
		data.set("isSupportUserCloudStorage", true);
		return null;
	}

	@Override
	public String onLoginOut(String jsonStr) {
		try {
			JsonObject data = JsonObject.readFrom(jsonStr);
			String cmd = ULTool.getString(data, "cmd", "");

			switch (cmd) {
				case "/c/loginOutResult":
					ULLog.info(logTag, cmd);

					// 重置变量值
					isSyncCloudStorage = false;
					serviceUserData = null;
					getUserCloudStorageFailCount = 0;
					token = "";
					localUserData = CloudStorageTool.parseCloudStorageItem("{}");
					saveLocalStorage();
					break;
			}
		} catch (Exception e) {
			// 非法json忽略
		}

		return null;
	}

	/**
	 * Routes game commands. It always returns null; results go back asynchronously through
	 * JsonRpcCall result commands. userData is echoed in every reply so the game can match replies
	 * to requests.
	 */
	@Override
	public String onJsonAPI(String jsonStr) {
		JsonObject input = null;
		try {
			input = JsonObject.readFrom(jsonStr);
		} catch (Exception e) {
			ULLog.error(logTag, "onJsonAPI:json错误:" + jsonStr);
			return null;
		}
		String cmd = ULTool.getString(input, "cmd", "");
		JsonObject json = ULTool.getJsonObject(input, "data", null);
		final String userData = ULTool.getString(json, "userData", "");

		switch (cmd) {
			case "/c/setUserCloudStorage": {
				ULLog.error(logTag, "isBlockSetRequest:" + isBlockSetRequest);
				// While blocked, the save is dropped and no result command is sent.
				if (isBlockSetRequest) { // 如果正处于拦截上传的时刻，直接返回
					return null;
				}

				String saveData = ULTool.getString(json, "data", "");
				if (null != localUserData) {
					localUserData.content = saveData;
					// A version of at least 1 marks the record as real progress for
					// judgeUserData's conflict check: a fresh record at 0 becomes 1.
					localUserData.version = Math.max(localUserData.version, 1);
				}
				saveLocalStorage();

				String immediately = ULTool.getString(json, "immediately", "0");
				// With immediately "1", the reply waits for the real upload result. Otherwise
				// success is reported right after the local save, and the upload is left to the
				// timer and lifecycle hooks.
				if ("1".equals(immediately)) {
					ULLog.info(logTag, "立即上传存档");
					syncUploadLocalCloudStorage(new Callback<Boolean>() {
						@Override
						public void onResult(Boolean result) {
							ULLog.info(logTag, "立即上传存档:" + result);
							JsonObject data = new JsonObject();
							data.set("userData", userData);
							String msg = "立即上传，设置成功";
							if (result) {
								data.set("code", 1);
							} else {
								data.set("code", 0);
								msg = "立即上传，设置失败";
							}
							data.set("msg", msg);
							NorroViaManager.JsonRpcCall("/c/setUserCloudStorageResult", data);
						}
					});
					return null;
				}
				JsonObject data2 = new JsonObject();
				data2.set("code", 1);
				data2.set("userData", userData);
				data2.set("msg", "设置成功");
				NorroViaManager.JsonRpcCall("/c/setUserCloudStorageResult", data2);
				return null;
			}
			case "/c/getUserCloudStorage": {
				ULAccountTask.reportEvent("S_532", "","");
				final String channelUid = ULTool.getString(json, "channelUid", "");
				// With no channelUid, the full sync runs and may change local state. With one,
				// that uid's record is fetched read-only but answered under the same result
				// command.
				if (TextUtils.isEmpty(channelUid)) {
					syncServiceUserCloudStorage(new BiCallback<CloudStorageItem, Boolean>() {
						@Override
						public void onComplete(CloudStorageItem cloudStorage, Boolean bService) {
							JsonObject data = new JsonObject();
							data.set("userData", userData);
							data.set("bService", bService);
							// A null record comes only from a failed sync with
							// forceSyncSuccessfully set.
							if (cloudStorage != null) {
								data.set("code", 1);
								data.set("msg", "获取成功");
								data.set("data", cloudStorage.content);
							} else {
								data.set("code", 0);
								data.set("msg", "获取失败");
							}
							NorroViaManager.JsonRpcCall("/c/getUserCloudStorageResult", data);
						}
					});
					return null;
				}
				getUserCloudStorageByChannelUid(channelUid, new BiCallback<String, String>() {
					@Override
					public void onComplete(String result, String err) {// 第一个回调是result数据,第二个是错误信息
						ULLog.info(logTag, "getUserCloudStorageByChannelUid:data:" + result);// result数据是最新的存档数据

						JsonObject data = new JsonObject();
						data.set("userData", userData);
						data.set("channelUid", channelUid);
						if (!TextUtils.isEmpty(err)) {
							data.set("code", 0);
							data.set("msg", "获取失败:" + err);
						} else {
							// A local parse of the downloaded record; the localUserData field is
							// left unchanged.
							CloudStorageItem localUserData = CloudStorageTool.parseCloudStorageItem(result);
							data.set("code", 1);
							data.set("msg", "获取成功");
							data.set("data", localUserData.content);
						}
						NorroViaManager.JsonRpcCall("/c/getUserCloudStorageResult", data);
					}
				});
				return null;
			}
			case "/c/getUserCloudStorageByChannelUid": {
				ULAccountTask.reportEvent("S_532", "","");
				final String channelUid = ULTool.getString(json, "channelUid", "");
				// An empty uid is answered at once with code 0 and no request.
				if (TextUtils.isEmpty(channelUid)) {
					JsonObject data = new JsonObject();
					data.set("code", 0);
					data.set("msg", "channelUid不能为空");
					data.set("userData", userData);

					NorroViaManager.JsonRpcCall("/c/getUserCloudStorageByChannelUidResult", data);
					return null;
				}
				getUserCloudStorageByChannelUid(channelUid, new BiCallback<String, String>() {
					@Override
					public void onComplete(String result, String err) {
						ULLog.info(logTag, "getUserCloudStorageByChannelUid:data:" + result);

						JsonObject data = new JsonObject();
						data.set("userData", userData);
						if (!TextUtils.isEmpty(err)) {
							data.set("code", 0);
							data.set("msg", "获取失败:" + err);
						} else {
							CloudStorageItem localUserData = CloudStorageTool.parseCloudStorageItem(result);
							data.set("code", 1);
							data.set("msg", "获取成功");
							data.set("data", localUserData.content);
						}
						NorroViaManager.JsonRpcCall("/c/getUserCloudStorageByChannelUidResult", data);
					}
				});
				return null;
			}

			case "/c/userLogin": {
				// 登录前拦截设置云存档请求
				ULLog.info(logTag, "拦截设置云存档请求");
				// Only sets the block; the sync that clears it starts when the login callback
				// arrives.
				isBlockSetRequest = true;
				return null;
			}

			default:
				return null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pausing tries an upload through the same gates as the timer.
		onTimerLoop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resuming tries an upload through the same gates as the timer.
		onTimerLoop();
	}

	@Override
	public void onDisposeModule() {
		ULLog.info(logTag, "onDisposeModule");

		// One last change check and upload before the timer is cancelled.
		onTimerLoop();
		timer.cancel();
	}
}
