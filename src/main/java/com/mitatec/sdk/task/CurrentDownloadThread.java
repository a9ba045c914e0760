/*
 * Downloads one of three byte ranges of a file into a shared, pre-sized local file and reports
 * progress through a Handler. DownLoadThread creates each worker with its index and the block size
 * after it has set the file length. Each worker writes at its own offset, so the three can run in
 * any order without overlapping. Every chunk of up to 1 KB that is written sends a message whose
 * what is the worker index and whose arg1 is that worker's running byte total.
 */
package com.mitatec.sdk.task;

import com.mitatec.sdk.net.ApiReturnCode;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CurrentDownloadThread extends Thread {

    private int threadId;
    private int block;
    private File file;
    private Handler handler;
    private static  final String TAG = "tang";
    private String mDownloadUrl;

    /**
     * Package-private, so workers are only built from inside this package, as DownLoadThread does.
     */
    CurrentDownloadThread(int threadId, int block, File file,Handler handler,String mDownloadUrl){
        this.block = block;
        this.file = file;
        this.threadId = threadId;
        this.handler = handler;
        this.mDownloadUrl = mDownloadUrl;
    }

    @Override
    public void run() {
        super.run();
        Log.d(TAG, "CurrentThread run: "+Thread.currentThread().getName()+"--"+Thread.currentThread().getId());
        try {

            URL url = new URL(mDownloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            // 只请求本线程负责的字节段（结束位置包含在内）
            connection.setRequestProperty("Range","bytes="+(threadId*block)+"-"+((threadId+1)*block-1));
            connection.connect();

            // Any other status ends the thread without writing anything or sending a message.
            int code  = connection.getResponseCode();
            // 206 is the normal reply to a Range request. A plain 200 means the server ignored the
            // Range and sent the whole file, so only thread 0 writes it, from offset 0.
            if (code == 206 || (code == 200 && threadId == 0)){
                InputStream is = connection.getInputStream();

                RandomAccessFile raf = new RandomAccessFile(file,"rwd");
                // Example with a block of 4: thread 2 requests bytes 8 to 11 and seeks to offset
                // 8; if the file is 10 bytes long, the server returns only bytes 8 and 9.
                raf.seek(threadId*block);
                int len = 0;
                int finished = 0;
                byte[] b = new byte[1024];
                while ((len = is.read(b,0,1024))!= -1){

                    raf.write(b,0,len);
                    finished += len;

                    Message msg = handler.obtainMessage();
                    msg.what = threadId;
                    // arg1 is the total this worker has written so far, not the size of this
                    // chunk.
                    msg.arg1 = finished;
                    handler.sendMessage(msg);

                }
                raf.close();
                is.close();
                Log.d(TAG, Thread.currentThread().getName()+"--"+Thread.currentThread().getId()+"下载完成" );
            }

        } catch (MalformedURLException e) {
            // Worker failures use the same codes as the coordinator, so the handler cannot tell
            // which thread failed.
            handler.sendEmptyMessage(ApiReturnCode.MSG_MalformedURL_EXCEPTION);
            e.printStackTrace();
        } catch (IOException e) {
            handler.sendEmptyMessage(ApiReturnCode.MSG_IO_EXCEPTION);
            e.printStackTrace();
        }
    }
}
