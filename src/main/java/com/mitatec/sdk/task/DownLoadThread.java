/*
 * Starts a segmented download. A GET asks the server for the file length, the local file is sized
 * to that length, the handler is told the total, and then three CurrentDownloadThread workers
 * start writing into the shared file. The handler first gets one message with what 4 and arg1 set
 * to the total, followed by progress messages with what 0, 1 or 2. Errors while opening or reading
 * the connection arrive as ApiReturnCode exception codes.
 */
package com.mitatec.sdk.task;

import com.mitatec.sdk.net.ApiReturnCode;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownLoadThread extends Thread {

    private static  final String TAG = "tang";
    File downloadFile;
    Handler handler;
    String mDownloadUrl;

    public DownLoadThread(File downloadFile, Handler handler,String mDownloadUrl){
        this.downloadFile = downloadFile;
        this.handler = handler;
        this.mDownloadUrl = mDownloadUrl;
        Log.d(TAG, "DownLoadThread: "+downloadFile);
    }

    @Override
    public void run() {
        super.run();
        try {
            URL url = new URL(mDownloadUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDefaultUseCaches(false);
            connection.connect();
            Log.d(TAG, "getResponseCode: "+connection.getResponseCode()+"--"+connection.getURL());
            // A status other than 200 ends here, and the handler gets no message.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                // getContentLength returns -1 when the length is unknown. setLength then throws,
                // the catch below reports it to the handler, and no workers start.
                int length = connection.getContentLength();

                RandomAccessFile accessFile = new RandomAccessFile(downloadFile,"rwd");
                // Sizing the file first lets each worker seek to its offset and write, whichever
                // worker finishes first.
                accessFile.setLength(length);
                accessFile.close();

                Message msg = handler.obtainMessage();
                // The value 4 is distinct from the worker indexes 0 to 2 and from every
                // ApiReturnCode constant.
                msg.what = 4;
                msg.arg1 = length;
                handler.sendMessage(msg);

                Log.d(TAG, "run: DownloadTread"+Thread.currentThread().getName()+"--"+Thread.currentThread().getId());

                // 将文件分成三段，由三个线程分别下载
                int block = length%3 == 0?length/3:length/3+1;
                // The block is the length divided by three and rounded up. For 10 bytes it is 4,
                // giving ranges 0-3, 4-7 and 8-11, with the last cut to the file end by the
                // server; for 9 bytes it is 3.
                for (int i = 0;i<3;i++){
                    new CurrentDownloadThread(i,block,downloadFile,handler,mDownloadUrl).start();
                }
            }

        } catch (MalformedURLException e) {
            handler.sendEmptyMessage(ApiReturnCode.MSG_MalformedURL_EXCEPTION);
            e.printStackTrace();
        } catch (IOException e) {
            handler.sendEmptyMessage(ApiReturnCode.MSG_IO_EXCEPTION);
            e.printStackTrace();
        }
    }

}
