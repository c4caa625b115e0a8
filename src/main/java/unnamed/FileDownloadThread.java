/*
 * Downloads a URL to a local file on its own thread and reports through a Handler. Progress goes
 * out as messages with what 0, carrying the path, bytes so far and total. A FileNotFoundException
 * sends what 2, and any other I/O failure sends what 1. Callers can set silent to suppress
 * progress messages, and paused to stall the copy loop between chunks while the connection stays
 * open.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadThread extends Thread{
	/**
	 * 下载资源路径
	 */
	private String url;
	/**
	 * 文件保存在本地的路径
	 */
	private String filePath;
	/**
	 * 消息处理器
	 */
	private Handler handler;
	/**
	 * 下载设置是否静默
	 */
	private volatile boolean silent;
	/**
	 * 是否暂停下载
	 */
	private volatile boolean paused;

	
	/**
	 * 文件下载线程构造函数
	 * @param url 下载资源路径
	 * @param filePath 文件保存在本地的路径
	 * @param handler 消息处理器
	 */
	public FileDownloadThread(String url, String filePath, Handler handler){
		this.url = url;
		this.filePath = filePath;
		this.handler = handler;
	}
	
	/**
	 * 文件下载线程构造函数
	 * @param url 下载资源路径
	 * @param filePath 文件保存在本地的路径
	 * @param handler 消息处理器
	 * @param silent 下载是否静默
	 */
	public FileDownloadThread(String url, String filePath, Handler handler, boolean silent){
		this(url, filePath, handler);
		this.silent = silent;
	}
	
	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			URL root = new URL(url);
			conn = (HttpURLConnection) root.openConnection();
			/**
			 * 下载文件缓冲区流
			 */
			BufferedInputStream biStream = new BufferedInputStream(conn.getInputStream());
			/**
			 * 下载文件总长度
			 */
			int totalLen = conn.getContentLength();
			/**
			 * 当前已下载文件长度
			 */
			int currentLen = 0;
			/**
			 * 本地保存文件流
			 */
			FileOutputStream fos = new FileOutputStream(filePath);  
			/*
			 * 文件写入到本地的临时文件缓冲区
			 */
			byte[] byteBuf = new byte[1024 * 1024 * 10];
			int length = -1;
			int progress = 0;
			/*
			 * 开始执行文件下载
			 */
			while((length = biStream.read(byteBuf)) != -1) {
				fos.write(byteBuf,0,length);
				currentLen += length;
				// Waits in 10 ms steps while paused; the chunk just read is already written, so
				// resuming carries on from there.
				while(paused){
					Thread.sleep(10);
				}
				// progress counts chunks, so a message goes out for chunk 0, every 50th chunk
				// after it (50, 100, …), and the chunk that reaches the full length.
				if(!silent && (progress % 50 == 0 || currentLen == totalLen)) {
					Message msg = Message.obtain();
					msg.what = 0;
					msg.obj = filePath;
					msg.arg1 = currentLen;
					msg.arg2 = totalLen;
					handler.sendMessage(msg);
				}
				// A fixed 10 ms sleep after every chunk slows the loop down.
				Thread.sleep(10);
				progress++;
			}
			biStream.close();
			fos.close();
		} catch (FileNotFoundException e) {
			/**
			 * 读写本地文件失败
			 */
			handler.sendEmptyMessage(2);
			e.printStackTrace();
		} catch (IOException e) {
			/**
			 * 下载网络资源文件失败
			 */
			handler.sendEmptyMessage(1);
			// If deleting the partial file fails, one more attempt is posted to the handler's
			// thread after 500 ms.
			if(!new File(filePath).delete()) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new File(filePath).delete();
					}
				}, 500);
			}
			e.printStackTrace();
		} catch (InterruptedException e) {
			if(!new File(filePath).delete()) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new File(filePath).delete();
					}
				}, 500);
			}
			e.printStackTrace();
		} finally {
			// Runs on every path, so the connection is released after success or failure.
			if(conn != null) conn.disconnect();
		}  
	}
	
	/**
	 * 设置是否静默下载
	 * @param silent true 开启 false 关闭
	 */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}
	
	/**
	 * 是否静默下载
	 * @return true 开启/false 关闭
	 */
	public boolean isSilent() {
		return silent;
	}

	/**
	 * 暂停下载
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
}
