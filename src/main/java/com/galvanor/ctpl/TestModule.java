/*
 * Bridges calls from a uni-app page to a Bluetooth LE printer driven through the CTPL singleton.
 * testAsyncFunc picks an action from the "operation" string: connect, disconnect, print,
 * configure, query, firmware upgrade or a hand-built raster image. It reports each outcome as a
 * JSON string through the latest callback, held in keepCb. The static RespCallback cb receives
 * driver events once invokeConnect registers it, and answers through the same keepCb, so replies
 * can arrive well after the call that caused them. Static fields carry state across calls:
 * pauseTask and pauseTaskCount hold a print job deferred until a connection succeeds, and
 * pauseDevice holds a MAC address to connect to after a disconnect.
 */
package com.galvanor.ctpl;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelrotor.ctprinter.ctpl.CTPL;
import com.pelrotor.ctprinter.ctpl.Device;
import com.pelrotor.ctprinter.ctpl.RespCallback;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestModule extends UniModule{
	
	
    /**
     * Compared against the request code in onActivityResult.
     */
    public static int REQUEST_CODE = 1000;
    
    static final String TAG = "mhmNLog";
    static final String SDK_VERSION = "1.0.9";

    public static final String OPERATION_PAGE_DIE = "OP_PAGE_DIE";
    public static final String OPERATION_CONNECT = "OP_CONNECT";
    public static final String OPERATION_DISCONNECT = "OP_DISCONNECT";
    public static final String OPERATION_PRINT = "OP_PRINT";
    public static final String OPERATION_PRINT_IMAGES = "OP_PRINT_IMAGES";
    public static final String OPERATION_SETTING = "OP_SETTING";
    public static final String OPERATION_QUERY = "OP_QUERY";
    public static final String OPERATION_UPGRADE = "OP_UPGRADE";
    public static final String OPERATION_PRINT_ESC_IMAGES = "OP_ESC_IMAGE";
    /**
     * Images up to this many rows print in one piece, and taller ones print in bands of this
     * height; for example 2500 rows print as bands of 1200, 1200 and 100 rows.
     */
    public static final int PRINT_FILE_HEIGHT_LIMIT = 1200;
    
    /**
     * Built once in the static block and passed to CTPL.init on every invokeConnect call, so all
     * driver events land in this one object.
     */
    static final RespCallback cb; 
    /**
     * Filled lazily by invokeConnect and then reused.
     */
    static Application app;
    /**
     * Set false by OP_PAGE_DIE and back to true by every testAsyncFunc call; only onDataResponse
     * reads it.
     */
    static boolean pageAlive = true;
    /**
     * Replaced on every testAsyncFunc call, so driver events are always reported to the most
     * recent caller; invokeAndKeepAlive lets one callback fire many times.
     */
    static UniJSCallback keepCb;
    
    /**
     * Image path parked by a combined connect and printed from cb once a success status arrives,
     * with pauseTaskCount copies.
     */
    static String pauseTask = null;
    static int pauseTaskCount = 0;
    /**
     * MAC address to connect to when cb sees status 4; set only by the replace branch of
     * OP_CONNECT.
     */
    static String pauseDevice = null;
	static {
		
		cb = new RespCallback() {
			
			@Override
			public void onConnectRespsonse(int type, int status) {                
				Log.d(TAG, "onConnectResponse -> " + status + " -> " + pauseDevice);
				// Statuses 256, 257 and 258 are handled alike. The callback waits 500 ms, queries
				// the hardware model, turns on backpressure, reports isConnect true, and then runs
				// any parked print job.
				if (status == 256
                        || status == 257
                        || status == 258
                		) {
					try {
						// The wait runs on the driver's callback thread; an interrupt is rethrown
						// unchecked.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
                	CTPL.getInstance().clean();
                	CTPL.getInstance().queryHardwareModel();
    				CTPL.getInstance().execute();
    				CTPL.getInstance().setBackpressure(true);
    				final HashMap<String, Object> result = new HashMap<>();
    				if (keepCb != null) {
    					result.put("result", true);
                    	result.put("isConnect", true);
                    	keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
    				}
    				if (!TextUtils.isEmpty(pauseTask)) {
    					// pauseTask is cleared after the print so that a later success event does
    					// not print the same image again.
    					invokePrint(pauseTask, pauseTaskCount);
    					pauseTask = null;
    				} else {
    					Log.e(TAG, "onConnectResponse pauseTask = " + pauseTask);
    				}
    				// Cleared so that a later status 4 is reported as isConnect false instead of
    				// starting another connection.
    				pauseDevice = null;
                } else if (status == 4) {
                	// In the replace flow, status 4 is the point where the new printer gets
                	// connected, using the same device setup as the direct connect path.
                	if (!TextUtils.isEmpty(pauseDevice)) {
                		Log.e(TAG, "onConnectResponse pauseDevice invoke = " + pauseDevice);
                		final Device device = new Device();
                        device.setPort(CTPL.Port.BLE);
                        device.setBluetoothMacAddr(pauseDevice);
                        device.setBleServiceUUID("49535343-fe7d-4ae5-8fa9-9fafd205e455");
                		CTPL.getInstance().connect(device);
                	} else {
                		Log.e(TAG, "onConnectResponse pauseDevice isEmpty invoke = " + pauseDevice);
                		if (keepCb != null) {
                			final HashMap<String, Object> result = new HashMap<>();
                        	result.put("result", true);
                        	result.put("isConnect", false);
                        	result.put("reason", status);
                        	keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
                		}
                	}
                } else if (status == 513 || status == 517) {
                	// Statuses 513 and 517 report result false; any status not matched above sends
                	// nothing to the page.
                	if (keepCb != null) {
                		final HashMap<String, Object> result = new HashMap<>();
                    	result.put("result", false);
                    	result.put("isConnect", false);
                    	result.put("reason", status);
                    	keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
                	}
                }
			}
			
			@Override
			public void onDataResponse(HashMap<String, String> rsp) {
				Log.d(TAG, "onDataResponse -> " + (pageAlive ? "pageAlive" : "pageDie") + (null != keepCb ? " with keepCb" : ""));
				// While the page is marked dead, responses are dropped, not queued.
				if (pageAlive) {
					String str;
					// Only the first of OTAPackage, OTAProgress and OTA that has a value is
					// rewritten; the others pass through unchanged. OTAPackage is replaced by
					// OTABegin "true", and its number is only logged.
					if (!TextUtils.isEmpty(str = rsp.remove("OTAPackage"))) {
						try {
							Log.d(TAG, "OTA package = " + Integer.parseInt(str));
						} catch (Exception e) {}
						rsp.put("OTABegin", "true");
					} else if (!TextUtils.isEmpty(str = rsp.remove("OTAProgress"))) {
						try {
							// A "done/total" value becomes a fraction truncated to two decimals:
							// "37/150" gives 24.66, truncated to 24, then 0.24. A value that does
							// not match has already been removed and is not put back.
							Matcher matcher = Pattern.compile("^(\\d{1,})/(\\d{1,})$").matcher(str);
							if (matcher.find() && matcher.groupCount() == 2) {
								float floatValue = (int) (Integer.parseInt(matcher.group(1)) / 1f / Integer.parseInt(matcher.group(2)) * 100) / 100f;
								rsp.put("OTAProgress", String.valueOf(floatValue));
								Log.d(TAG, "OTA OTAProgress = " + floatValue);
							}
						} catch (Exception e) {
							Log.d(TAG, "OTA OTAProgress = parse failed");
						}
					} else if (!TextUtils.isEmpty(str = rsp.remove("OTA"))) {
						rsp.put("OTA", str);
					}
					// Every forwarded response gets result "true" as a string, not a boolean.
					rsp.put("result", "true");
					final String jsonstr = JSONObject.toJSON(rsp).toString();
					Log.d(TAG, "onDataResponse ===> " + jsonstr);
					if (keepCb != null) {
						keepCb.invokeAndKeepAlive(jsonstr);
					}
				}
			}
		    
		    @Override
			public boolean autoSPPBond() { 
				return false;   
			}

		};
	}
	
	/**
	 * Runs on the UI thread. The callback is stored before the switch, so both direct replies and
	 * later cb events go to it. An operation that matches no case gets no reply.
	 */
	@UniJSMethod(uiThread = true)
	public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
		String operate = options.getString("operation");
		if (TextUtils.isEmpty(operate)) {
			// A missing operation becomes "" so the switch reaches the "" case; switching on a
			// null String would throw.
			operate = "";
		}
		final HashMap<String, Object> result = new HashMap<>();
		keepCb = callback;
		pageAlive = true;
		switch (operate) {
		case OPERATION_CONNECT:
			String bleMac = options.getString("bleMac");
			boolean isReplace = options.getBooleanValue("isReplace");
			boolean isCombine = options.getBooleanValue("isCombine");
			String combinePath = options.getString("imgPath");
			// With fastjson, missing flags read as false and a missing printCount reads as 0.
			int combineCount = options.getIntValue("printCount");
			// A missing bleMac is refused like a malformed one.
			if (TextUtils.isEmpty(bleMac) || !checkMacAddressValid(bleMac)) {
				if (keepCb != null) {
					result.put("result", false);
					result.put("msg", "mac address invalidate");
					keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
				}
				break;
			}
			// invokeConnect runs first so that cb is registered with CTPL before connect produces
			// status events.
			if (!CTPL.getInstance().isConnected()) {
				Log.d(TAG, "CTPL.getInstance().isConnected false");
				invokeConnect();
				if (isBleEnabled(app)) {
					// With isCombine, the path and count are parked for the success branch of cb;
					// without it, any older parked job is discarded so it cannot print on this
					// connection.
					if (isCombine) {
						pauseTask = combinePath;
						pauseTaskCount = combineCount;
					} else {
						pauseTask = null;
						pauseTaskCount = 0;
					}
					final Device device = new Device();
			        device.setPort(CTPL.Port.BLE);
			        device.setBluetoothMacAddr(bleMac);
			        device.setBleServiceUUID("49535343-fe7d-4ae5-8fa9-9fafd205e455");
					CTPL.getInstance().connect(device);
				} else {
					if (keepCb != null) {
						result.put("result", false);
						result.put("msg", "permission");
						keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
					}
				}
			} else {
				// Already connected and replacing: the new MAC and optional job are stored, then
				// the current link is dropped, and cb connects to pauseDevice when status 4
				// arrives.
				if (isReplace) {
					Log.d(TAG, "CTPL.getInstance().isConnected true and isReplace");
					if (isBleEnabled(app)) {
						if (CTPL.getInstance().isConnected()) {
							Log.d(TAG, "CTPL.getInstance().isConnected true and isReplace and reconnected");
							pauseDevice = bleMac;
							// With isCombine the image is printed once the new printer connects.
							pauseTask = isCombine ? combinePath : null;
							pauseTaskCount = isCombine ? combineCount : 0;
							// The fields above must be set before this call, because the status 4
							// handler reads them.
							CTPL.getInstance().disconnect();
						} else {
							pauseDevice = null;
							invokeConnect();
							if (isCombine) {
								pauseTask = combinePath;
								pauseTaskCount = combineCount;
							} else {
								pauseTask = null;
								pauseTaskCount = 0;
							}
							Log.d(TAG, "CTPL.getInstance().isConnected true and isReplace and no reconnected");
							final Device device = new Device();
					        device.setPort(CTPL.Port.BLE);
					        device.setBluetoothMacAddr(bleMac);
					        device.setBleServiceUUID("49535343-fe7d-4ae5-8fa9-9fafd205e455");
							CTPL.getInstance().connect(device);
						}
					} else {
						if (keepCb != null) {
							result.put("result", false);
							result.put("msg", "permission");
							keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
						}
					}
				} else {
					// Already connected without replace: bleMac is ignored. The hardware model is
					// refreshed and the current state is reported; no reconnection happens.
					if (keepCb != null) {
						Log.d(TAG, "Connect in bad case " + (CTPL.getInstance().isConnected() ? "connected" : "no"));
						if (CTPL.getInstance().isConnected()) {
							CTPL.getInstance().clean();
	                    	CTPL.getInstance().queryHardwareModel();
	        				CTPL.getInstance().execute();
							result.put("result", true);
							result.put("isConnect", true);
							result.put("msg", "printer has connected");
						} else {
							result.put("result", false);
						}
						keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
					}
    				else {
    					Log.d(TAG, "Connect in bad case and cb is null");
    				}
				}
			}
			break;
		case OPERATION_DISCONNECT:
			// Success is reported as soon as disconnect is requested, without waiting for a status
			// event; when no printer is connected, nothing is sent back.
			if (CTPL.getInstance().isConnected()) {
				Log.d(TAG, "OP_CONNECT reach disconnect");
				CTPL.getInstance().disconnect();
				if (keepCb != null) {
					result.put("result", true);
					result.put("isConnect", false);
					result.put("reason", "execute disconnect success");
					keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
				}
			}
			
			break;
		case OPERATION_PAGE_DIE:
			// Sends no reply; forwarding resumes when any later call sets pageAlive again.
			pageAlive = false;
			break;
		case OPERATION_PRINT:
			String path = options.getString("imgPath");
			int count = options.getIntValue("printCount");
			Log.d(TAG, "printCount receive----------  " + count);
			File printFile = new File(path);
			// Checks run in order: connection, then count, then file. A count below 1 is refused
			// here, before invokePrint's own guard.
			if (!CTPL.getInstance().isConnected()) {
				invokeConnect();
				if (keepCb != null) {
					result.put("result", false);
					result.put("msg", "printer not connected");
					keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
				}
			} else if (count < 1) {
				if (keepCb != null) {
					result.put("result", false);
					result.put("msg", "print count invalidate");
					keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
				}
			} else {
				if (printFile.exists() && printFile.isFile() && printFile.length() > 0) {
					// Clears any parked combined job so a later success event does not print it
					// after this direct print.
					pauseTask = null;
					pauseTaskCount = 0;
					invokePrint(path, count);
				} else {
					if (keepCb != null) {
						result.put("result", false);
						result.put("msg", "print file not found");
						keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
					}
				}
			}
			break;
		case OPERATION_PRINT_IMAGES:
			JSONArray paths = options.getJSONArray("imgPaths");
			if (!CTPL.getInstance().isConnected()) {
				invokeConnect();
				if (keepCb != null) {
					result.put("result", false);
					result.put("msg", "printer not connected");
					keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
				}
			} else {
				// Each path prints once through invokePrintMany, whatever printCount says.
				pauseTask = null;
				invokePrintMany(paths);
			}
			break;
		case OPERATION_SETTING:
			// Battery is queried (its answer comes through onDataResponse) and auto shutdown is
			// set before the mode. Mode names match case-sensitively: "divide", "Continuous",
			// "Recepit". A known mode gets no direct reply, and when not connected only a log line
			// is written.
			if (CTPL.getInstance().isConnected()) {
				String printMode = options.getString("printMode");
				try {
					CTPL.getInstance().clean();
					CTPL.getInstance().queryBattery().execute();
					CTPL.getInstance().clean();
					CTPL.getInstance().setAutoShutdown(0).execute();// 不自动关机
					// Sleeps on the UI thread between the settings and the print-mode command.
					Thread.sleep(80);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				if ("divide".equals(printMode)) {
					CTPL.getInstance().clean();
					CTPL.getInstance().setPrintMode(PrintMode.Label_Divide).execute();
				} else if ("Continuous".equals(printMode)) {
					CTPL.getInstance().clean();
					CTPL.getInstance().setPrintMode(PrintMode.Label_Continuous).execute();
				} else if ("Recepit".equals(printMode)) {
					CTPL.getInstance().clean();
					CTPL.getInstance().setPrintMode(PrintMode.Recepit_Continuous).execute();
				} else {
					if (keepCb != null) {
						result.put("result", false);
						result.put("msg", "not allow print mode");
						keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
					} else {
	    				Log.d(TAG, "OPERATION_SETTING no callback");
	    			}
				}
			} else {
				Log.d(TAG, "OPERATION_SETTING but not connected");
			}
			break;
		case OPERATION_QUERY:
			// Any non-empty isConnect value gets the connection state back at once. Otherwise,
			// when connected, only the first non-empty of printMode, hardwareModel and battery is
			// queried, and its answer arrives through onDataResponse. When not connected and
			// isConnect is empty, nothing is sent back.
			String onlyIsConnect = options.getString("isConnect");
			boolean isConnect = CTPL.getInstance().isConnected();
			if (!TextUtils.isEmpty(onlyIsConnect)) {
				//如果onlyIsConnect参数存在 则查询真实连接状态并反馈给cb函数
				invokeConnect();
				result.put("isConnect", CTPL.getInstance().isConnected());
				if (keepCb != null) {
					Log.d(TAG, "OPERATON_QUERY-ISCONNECT-BEFORE");
					keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
					Log.d(TAG, "OPERATON_QUERY-ISCONNECT-AFTER");
                }
			} else if (isConnect) {
				String queryPrintMode = options.getString("printMode");
				String queryHardwareModel = options.getString("hardwareModel");
				String queryBattery = options.getString("battery");
				
				if (!TextUtils.isEmpty(queryPrintMode)) {
					CTPL.getInstance().clean();
					CTPL.getInstance().queryPrintMode();
					CTPL.getInstance().execute();
				} else if (!TextUtils.isEmpty(queryHardwareModel)) {
					CTPL.getInstance().clean();
                	CTPL.getInstance().queryHardwareModel();
    				CTPL.getInstance().execute();
				} else if (!TextUtils.isEmpty(queryBattery)) {
					CTPL.getInstance().clean();
                	CTPL.getInstance().queryBattery();
    				CTPL.getInstance().execute();
				}
			}
			break;
		case OPERATION_UPGRADE:
			final String upgradePath = options.getString("upgradePath");
			// The whole file is read into memory and handed to requestOTA; progress comes back
			// through the OTA keys handled in onDataResponse.
			invokeConnect();
			File upgradeFile = new File(upgradePath);
			Log.d(TAG, "path = " + upgradeFile.getAbsolutePath());
			if (upgradeFile.exists() && upgradeFile.isFile() && upgradeFile.length() > 0) {
				if (CTPL.getInstance().isConnected()) {
					byte[] data = null;
					FileInputStream fis = null;
		            try {
		            	fis = new FileInputStream(upgradeFile);
						// available() on a local file stream is used as the file length.
						long length = fis.available();
		
						// Above 2097152 bytes the method returns with no reply, which also skips
						// the closing log lines.
						if (length > 2 * 1024 * 1024) {     // 文件不得大于 2 M
							return;
						}
			            data = new byte[(int) length];
			            fis.read(data);
					} catch (IOException e) {
						e.printStackTrace();
						if (keepCb != null) {
							result.put("result", false);
							result.put("msg", "file invalidate");
							keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
						}
						// The finally block still closes the stream before this break leaves the
						// switch.
						break;
					} finally {
						if (null != fis) {
							try {
								fis.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
		            // data is set here, because every failure above has already left the switch.
		            CTPL.getInstance().requestOTA(data);
				} else {
					if (keepCb != null) {
						result.put("result", false);
						result.put("msg", "printer is not connect");
						keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
					}
				}
			} else {
				if (keepCb != null) {
					result.put("result", false);
					result.put("msg", "file invalidate");
					keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
				}
			}
			break;
		case OPERATION_PRINT_ESC_IMAGES:
			// Builds the printer's raster stream by hand instead of using drawBitmap; the
			// connection state is not checked.
			Bitmap srcBitmap = BitmapFactory.decodeFile(options.getString("imgPath"));
			if (srcBitmap == null) {
				if (keepCb != null) {
					result.put("result", false);
					result.put("msg", "print file not found");
					keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
				}
				break;
			}
			// Width is rounded up to whole bytes: 203 pixels become 208 dots, so paramWidth is 26
			// bytes per row.
			int printWidth = (srcBitmap.getWidth() + 7) / 8 * 8;
			int printHeight = srcBitmap.getHeight();
			int paramWidth = printWidth / 8;
			
			//发送一次esc头
			byte[] header = new byte[]{
					  0x1d, 
					  0x76, 
					  0x30, 
					  0x00, 
					  (byte) ((paramWidth) % 256), 
					  (byte) ((paramWidth) / 256), 
					  (byte) ((printHeight) % 256), 
					  (byte) ((printHeight) / 256)
					};
			// The last four header bytes are the row width in bytes and the height in rows, each
			// low byte first; 300 rows are sent as 44, 1.
			CTPL.getInstance().clean();
			CTPL.getInstance().append(header);
			
			//发送实体位图
			byte[] buffer = new byte[paramWidth * printHeight];
			// Every bit starts clear; only dark pixels set a bit.
			Arrays.fill(buffer, (byte) 0x00);
			for (int y = 0; y < srcBitmap.getHeight(); y++) {
			    for (int x = 0; x < srcBitmap.getWidth(); x++) {
			        int pixel = srcBitmap.getPixel(x,y);
			        int r = (pixel & 0x00ff0000) >> 16;
			        int g = (pixel & 0x0000ff00) >> 8;
			        int b = (pixel & 0x000000ff);
			        // The alpha channel is ignored; only the weighted RGB brightness decides the
			        // dot.
			        int grayScale = (int) (0.299 * r + 0.587 * g + 0.114 * b); // 灰度值
			        if (grayScale < 150) {
			        	// Bits are packed most significant first: x = 10 goes into byte 1 of the
			        	// row with mask 0x80 >> 2 = 0x20, since % binds tighter than >>.
			        	buffer[y*paramWidth + x/8] |= 0x80 >> x % 8;
			        }
			    }
			}
			CTPL.getInstance().append(buffer);
			// Header and pixels go out in one execute, and nothing is reported to the page.
			CTPL.getInstance().execute();
			break;

		case "":
			if (keepCb != null) {
				result.put("result", false);
				result.put("msg", "operation invalidate");
				keepCb.invokeAndKeepAlive(JSONObject.toJSON(result).toString());
			}
			break;
		}
		Log.e(TAG, "testAsyncFunc--" + options + ",callback = " + callback + ",keep = " + keepCb);
		Log.e(TAG, "SDK Version" + SDK_VERSION);
	}

	/**
	 * Backpressure stays on for the whole batch and is turned off after the last image. Each image
	 * is a separate job printed once.
	 */
	private static void invokePrintMany(JSONArray paths) {
        CTPL.getInstance().setBackpressure(true);
        for (int i = 0; i < paths.size(); i++) {
        	Bitmap image = BitmapFactory.decodeFile(paths.get(i).toString());
        	// An unreadable image is skipped; the others still print.
        	if (image == null) {
        		continue;
        	}
            int w, h;

            // Width is rounded up to a multiple of 8: 203 becomes 208. setSize receives both sides
            // divided by 12 in integer math, so 384x600 gives 32 and 50.
            if (image.getWidth() % 8 == 0) {
                w = image.getWidth();
            } else {
                w = image.getWidth() + 8 - image.getWidth() % 8;
            }
            h = image.getHeight();
            CTPL.getInstance().clean();
            CTPL.getInstance().setSize(w / 12, h / 12);
            // The flag before 150 is true for every image except the last, the same way bands are
            // flagged in invokePrint.
            CTPL.getInstance().drawBitmapSplit(new Rect(0, 0, w, h), image, true, i < paths.size() - 1,150);
            CTPL.getInstance().print(1);
            CTPL.getInstance().execute();
        }
        CTPL.getInstance().setBackpressure(false);
	}

	/**
	 * A count of zero or less returns at once. First a bounds-only decode reads the size without
	 * loading pixels. Images of 1200 rows or fewer are drawn whole, and the printer repeats them
	 * with print(count). Taller ones are decoded band by band, and every copy resends all bands.
	 */
	private static void invokePrint(String path, int count) {
		if (count <= 0) {
			return;
		}
		Log.d(TAG, "count---------" + count);
		File file = new File(path);
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), option); //this only acquire picture's basic message
		long startTime = System.currentTimeMillis();
		Log.d(TAG, "invokePrint---------" + startTime);
		if (option.outHeight <= PRINT_FILE_HEIGHT_LIMIT) {
			Bitmap image = BitmapFactory.decodeFile(path);
			// A missing or undecodable image prints nothing.
			if (image == null) {
				return;
			}
			int w, h;
			if (image.getWidth() % 8 == 0) {
                w = image.getWidth();
            } else {
                w = image.getWidth() + 8 - image.getWidth() % 8;
            }
			h = image.getHeight();
			CTPL.getInstance().clean();
			CTPL.getInstance().setSize(w / 12, h / 12);
			CTPL.getInstance().drawBitmap(new Rect(0, 0, w, h), image, true, 150);
			CTPL.getInstance().print(count);
			CTPL.getInstance().execute();
		} else {
			try {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
                // The band count rounds up: 2500 rows give 2 full bands plus a remainder of 100,
                // so size is 3.
                int size = option.outHeight / PRINT_FILE_HEIGHT_LIMIT;
                Log.d(TAG, "app.getExternalCacheDir()2 = " + app.getExternalCacheDir() + ",size = " + size);
                if (option.outHeight % PRINT_FILE_HEIGHT_LIMIT != 0) {
                    size ++;
                }
                CTPL.getInstance().clean();
                int pw;
                if (option.outWidth % 8 == 0) {
                	pw = option.outWidth;
                } else {
                	// The draw rectangle uses the padded width, while each decoded region keeps
                	// the image's own width.
                	pw = option.outWidth + 8 - option.outWidth % 8;
                }
    	        CTPL.getInstance().setBackpressure(true);
    	        
                // Each copy sends every band with print(1), and waits 80 ms before the next copy.
                for (int i = 0; i < count; i++) {
                	for (int j = 0; j < size; j++) {
                		int offset = PRINT_FILE_HEIGHT_LIMIT * j;
                		// The last band is clipped to the image height; for 2500 rows, band 2
                		// covers rows 2400 to 2500.
                		Rect rect = new Rect(0, offset , option.outWidth, Math.min(offset + PRINT_FILE_HEIGHT_LIMIT, option.outHeight));
                		Bitmap area = decoder.decodeRegion(rect, null);
                		int ph = area.getHeight();
                        CTPL.getInstance().setSize(pw / 12, ph / 12);
                        CTPL.getInstance().drawBitmapSplit(new Rect(0, 0, pw, ph), area, true, j < size - 1,150);
                        CTPL.getInstance().print(1);
                        CTPL.getInstance().execute();
                	}
                	Thread.sleep(80);
                }
                CTPL.getInstance().setBackpressure(false);
                decoder.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
		}
		Log.d(TAG, "invokePrint---------" + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Calls ActivityThread.currentApplication through reflection and returns null if any step
	 * fails.
	 */
	public static Application getApplicationByReflection() {
        try {
            Class activityThreadClazz = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClazz.getMethod("currentApplication");
            return (Application) method.invoke(null, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Opens no connection: it only resolves the Application and calls CTPL.init with cb. The host
	 * Activity is tried first, then reflection. The result is cached, but init runs on every call.
	 */
	private void invokeConnect() {
		if (app == null) {
			if (null != mUniSDKInstance && mUniSDKInstance.getContext() instanceof Activity) {
				app = ((Activity)mUniSDKInstance.getContext()).getApplication();
			} else {
				app = getApplicationByReflection();
			}
		}
		if (app == null) {
			Log.d(TAG, "Application get null!!");
			return ;
		}
		CTPL.getInstance().init(app, cb);
	}

	/**
	 * Requires all three permissions from hasBLEPermission, an enabled adapter, and an available
	 * LE scanner.
	 */
	public static boolean isBleEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return hasBLEPermission(context) && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null;
    }

	public static boolean hasBLEPermission(Context context) {
        boolean permission1;
        boolean permission2;
        boolean permission3;

        // On Android 12 and later the runtime Bluetooth permissions are checked; earlier versions
        // check BLUETOOTH, BLUETOOTH_ADMIN and fine location. All three must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission1 = context.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            permission2 = context.checkPermission(Manifest.permission.BLUETOOTH_ADVERTISE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            permission3 = context.checkPermission(Manifest.permission.BLUETOOTH_SCAN, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        } else {
            permission1 = context.checkPermission(Manifest.permission.BLUETOOTH, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            permission2 = context.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            permission3 = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        }
        Log.d(TAG, "BT = " + permission1 + ", toggle = " + permission2 + ", location = " + permission3);
        return permission1 
        		&& permission2 
        		&& permission3;
    }

    /**
     * Both storage permissions must be granted.
     */
    public static boolean hasFilePermission(Context context) {
        boolean permission1 = context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        boolean permission2 = context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        return permission1 && permission2;
    }
    
    /**
     * Accepts the address if six colon-separated hex pairs are found anywhere in it, such as
     * "aa:BB:01:23:45:67". The pattern always has six groups, so any match sets valid.
     */
    private boolean checkMacAddressValid(String macAddress) {
    	Pattern pattern = Pattern.compile("([0-9A-Fa-f]{2}:)([0-9A-Fa-f]{2}:)([0-9A-Fa-f]{2}:)([0-9A-Fa-f]{2}:)([0-9A-Fa-f]{2}:)([0-9A-Fa-f]{2})");
    	Matcher matcher = pattern.matcher(macAddress);
    	boolean valid = false;
		while (matcher.find()) {
			if (matcher.groupCount() == 6) {
				valid = true;
			}
		}
		return valid;
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results are only logged; no request code is checked.
		Log.d(TAG, "grantResults = " + Arrays.toString(grantResults));
	}

	@UniJSMethod(uiThread = true)
	public void gotoNativePage() {

	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with REQUEST_CODE and a "respond" extra are logged here; all others go to
        // the superclass.
        if (requestCode == REQUEST_CODE && data.hasExtra("respond")) {
            Log.e("TestModule", "原生页面返回----" + data.getStringExtra("respond"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
