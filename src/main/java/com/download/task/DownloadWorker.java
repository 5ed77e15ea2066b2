/*
 * Downloads one URL into a local file, splitting it into byte ranges fetched in parallel when the
 * server allows it, and resuming from saved offsets. run chooses the path: a resume when the file,
 * its .temp record and a database entry exist; otherwise a fresh request that either lays out new
 * ranges through prepareFiles or falls back to downloadSingle for one plain stream. The .temp file
 * holds a 16-byte start/end pair per block. readRanges loads those pairs, dispatchTasks enqueues
 * one range request per block and waits until markFinished has counted every block, and
 * downloadBlock fills each block's mapped slice while advancing that block's stored start.
 */
package com.download.task;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.download.db.DownloadDatabase;
import com.download.model.DownloadInfo;
import com.download.model.RangeInfo;
import com.download.request.RequestManager;
import com.download.util.DownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * 下载任务
 */
public class DownloadWorker implements Runnable{

    private String url;//url
    private String directory;//本地文件路径
    private String fileName;//原文件名
    private Handler handler;//传递消息
    private Context context;
    private int threadCount;//线程数目
    /**
     * Each block's record in the .temp file is a start long followed by an end long, so block i's
     * pair sits at byte offset 16 * i.
     */
    private int recordSize = 16;//每一个线程下载记录 2* 8;
    /**
     * cancel sets this from another thread, and the read loops in downloadBlock and downloadSingle
     * stop at their next check.
     */
    private volatile boolean cancelled;//取消下载
    private boolean stopped;//停止下载
    private boolean paused;//暂停下载
    private int headerSize;//记录文件头大小，最终不下载
    private int bufferSize = 1024 * 4;//缓存大小
    private volatile int finishedCount;//已完成的线程数
    /**
     * Holds one Call per block, indexed by block id, so a block's loop can cancel its own request.
     */
    private ArrayList<Call> requests;

    public DownloadWorker(Context context , DownloadInfo downloadInfo , Handler handler){
        this.context = context;
        this.url = downloadInfo.getUrl();
        this.directory = downloadInfo.getPath();
        this.fileName = downloadInfo.getName();
        this.threadCount = downloadInfo.getChildTaskCount();
        this.handler = handler;
        // For example, 4 blocks give a 64-byte header; run recomputes this from the stored child
        // task count when resuming.
        this.headerSize = recordSize * threadCount;
    }

    //发送下载进度信息
    private void sendProgress(long totalLength  ,
                              long currentLength  , String lastModified ,
                              boolean isSupportRange){
        // Sent as what 4097. The lengths are narrowed to int in the bundle. Callers pass 0 as the
        // current length for a fresh start, or the stored current length when resuming.
        Message msg  = Message.obtain();
        msg.what = 4097;
        Bundle bundle = new Bundle();
        bundle.putInt("totalLength" , (int) totalLength);
        bundle.putInt("currentLength" , (int) currentLength);
        bundle.putString("lastModify" ,lastModified);
        bundle.putBoolean("isSupportRange" , isSupportRange);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    //如果服务器支援多线程下载，首先在本地创建两个文件：原始文件用于存放下载数据，temp文件用于记录每个线程下载的区间
    private boolean prepareFiles(Response response) {
        File originalFile = new File(directory, fileName);
        File fileTemp = new File(directory, fileName + ".temp");

        RandomAccessFile originalAccessFile = null;//原始文件
        RandomAccessFile tempAccessFile = null;//临时文件
        FileChannel fileChannel = null;

        try {
            //获取文件总长度
            long length = response.body().contentLength();
            //先删除数据库中原有下载信息记录
            DownloadDatabase.getInstance(context).delete(url);
            //发送信息显示已开始下载
            sendProgress(length , 0, DownloadUtils.getLastModified(response), true);
            //删除本身存储文件
            DownloadUtils.deleteFiles(new File[]{originalFile, fileTemp});
            //创建新文件
            File file1 = DownloadUtils.createFile(directory, fileName);
            File file2 = DownloadUtils.createFile(directory, fileName + ".temp");
            originalAccessFile = new RandomAccessFile(file1, "rws");
            // Preallocating the original file to its full length lets each block map and fill its
            // own slice independently.
            originalAccessFile.setLength(length);
            //用于记录每个线程下载的进度 数组 * 2 * 8
            tempAccessFile = new RandomAccessFile(file2, "rws");
            tempAccessFile.setLength(headerSize);
            fileChannel = tempAccessFile.getChannel();
            MappedByteBuffer headerBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, headerSize);
            // Each block gets length / threadCount bytes, and the last block also takes the
            // remainder. For 100 bytes and 3 blocks, total is 33 and the pairs written are 0–32,
            // 33–65 and 66–99.
            long total = length / threadCount;
            for (int i = 0; i < threadCount; i++) {
                long start, end;
                if (i == threadCount - 1) {
                    start = i * total;
                    end = length - 1;
                } else {
                    start = i * total;
                    end = (i + 1) * total - 1;
                }
                // Relative puts advance the buffer position, so the pairs land in block order at
                // offsets 0, 16, 32 and so on, which is the layout readRanges reads back.
                headerBuffer.putLong(start);
                headerBuffer.putLong(end);
            }
            return true;
        } catch (Exception e) {
            // Any failure here, including the null response that run's resume branch can pass in,
            // is sent as a 4104 message and returns false, so nothing is dispatched.
            sendError(e.toString());
            return false;
        } finally {
            DownloadUtils.closeQuietly(originalAccessFile);
            DownloadUtils.closeQuietly(tempAccessFile);
            DownloadUtils.closeQuietly(fileChannel);
            // Only the headers of this response are used. Its body is discarded, and dispatchTasks
            // makes fresh range requests.
            DownloadUtils.closeQuietly(response);
        }
    }

    //多线程下载
    private void downloadBlock(Response response, final int blockId, final RangeInfo rangeInfo,
                               final File originalFile, final File fileTemp) {
        RandomAccessFile originalAccessFile = null;
        FileChannel originalChannel = null;
        RandomAccessFile tempAccessFile = null;
        FileChannel tempChannel = null;
        InputStream is = null;
        try {
            originalAccessFile = new RandomAccessFile(originalFile, "rws");
            originalChannel = originalAccessFile.getChannel();
            // Maps only this block's slice of the original file, starting at its saved start. A
            // resumed block with start 43 and end 65 maps 23 bytes and writes from byte 43.
            MappedByteBuffer mappedBuffer = originalChannel.map(FileChannel.MapMode.READ_WRITE, rangeInfo.starts[blockId], rangeInfo.ends[blockId] - rangeInfo.starts[blockId] + 1);
            tempAccessFile = new RandomAccessFile(fileTemp, "rws");
            tempChannel = tempAccessFile.getChannel();
            MappedByteBuffer headBuffer = tempChannel.map(FileChannel.MapMode.READ_WRITE, 0, headerSize);
            is = response.body().byteStream();
            byte[] buffer = new byte[bufferSize];
            int length = -1;
            while ((length = is.read(buffer)) != -1) {
                // A stop is checked before the chunk is written, so that chunk is dropped. Cancel
                // and pause are checked afterwards, so the chunk just read is stored and recorded
                // before the request is cancelled.
                if (stopped) {
                    handler.sendEmptyMessage(4101);
                    requests.get(blockId).cancel();
                    break;
                } else {
                    mappedBuffer.put(buffer, 0, length);
                    //记录文件流的读取位置
                    headBuffer.putLong(recordSize * blockId, headBuffer.getLong(recordSize * blockId) + length);
                    // Reports the size of this chunk, not a running total, as a 4098 message.
                    sendState(length);
                    if (cancelled) {
                        handler.sendEmptyMessage(4112);
                        requests.get(blockId).cancel();
                        break;
                    } else if (paused) {
                        handler.sendEmptyMessage(4099);
                        requests.get(blockId).cancel();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            sendError(e.toString());
        } finally {
            // Each block counts as finished whether it ends at end of stream, on a break, or on an
            // exception.
            markFinished();
            DownloadUtils.closeQuietly(originalAccessFile);
            DownloadUtils.closeQuietly(originalChannel);
            DownloadUtils.closeQuietly(is);
            DownloadUtils.closeQuietly(tempAccessFile);
            DownloadUtils.closeQuietly(tempChannel);
            DownloadUtils.closeQuietly(response);
        }
    }

    //多线程下载，按记录的区间为每个线程发起请求
    private void dispatchTasks() {
        final File originalFile = DownloadUtils.createFile(directory, fileName);
        final File tempFile = DownloadUtils.createFile(directory, fileName + ".temp");

        final RangeInfo rangeInfo = readRanges(tempFile);
        // If no range record could be read, nothing is enqueued and the method returns without
        // waiting; readRanges has already sent the error.
        if (rangeInfo == null)
            return;
        requests = new ArrayList<>();

        // Records the entry in the database with zero progress and the value 4098 before any block
        // starts.
        DownloadDatabase.getInstance(context).updateProgress(0, 0.0F , 4098 , url);

        for (int i = 0; i < threadCount; i++) {
            final int blockId = i;
            // Each request asks only for its block's current start through its end. The block is
            // read and written inside the callback, while this thread goes on to wait below.
            Call call = RequestManager.getInstance().enqueueRange(url, rangeInfo.starts[i], rangeInfo.ends[i], new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    downloadBlock(response, blockId, rangeInfo, originalFile, tempFile);
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    sendError(e.toString());
                    // A failed request still counts as finished; otherwise the wait below could
                    // never reach threadCount.
                    markFinished();
                }
            });
            requests.add(call);
        }
        //阻塞，所有子线程执行完毕后才向下执行
        synchronized (this) {
            // The count is rechecked after every wake-up, so leaving the loop normally means every
            // block has reported in. An interrupt returns early without that guarantee.
            while (finishedCount < threadCount) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    //下载非支援多线程下载的文件
    private void downloadSingle(Response response) {
        File file = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            long length = response.body().contentLength();
            // A non-range download is reported with an empty lastModified and isSupportRange set
            // to false. Any existing file is deleted, and writing starts over from byte 0.
            sendProgress(length , 0 , "" , false);
            DownloadUtils.deleteFile(directory, fileName);
            file = DownloadUtils.createFile(directory, fileName);
            if (file == null)
                return;
            is = response.body().byteStream();
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[bufferSize];
            int length2 = -1;
            while ((length2 = is.read(buffer)) != -1) {
                // Unlike downloadBlock, a cancel here breaks before writing and sends no message.
                if (stopped) {
                    handler.sendEmptyMessage(4101);
                    break;
                } else if (cancelled) {
                    break;
                } else {
                    fos.write(buffer, 0, length2);
                    sendState(length2);
                }
            }
            fos.flush();
        } catch (Exception e) {
            sendError(e.toString());
        } finally {
            DownloadUtils.closeQuietly(is);
            DownloadUtils.closeQuietly(fos);
            DownloadUtils.closeQuietly(response);
        }
    }

    /**
     * This method is synchronized because every block's callback thread increments the same
     * counter; it wakes dispatchTasks, which waits for the count.
     */
    private synchronized void markFinished() {
        finishedCount++;
        notifyAll();
    }

    public RangeInfo readRanges(File tempFile) {
        RandomAccessFile tempFileAccess = null;
        FileChannel fileChannel = null;
        try {
            tempFileAccess = new RandomAccessFile(tempFile, "rws");
            fileChannel = tempFileAccess.getChannel();
            // Reads the pairs with relative gets from position 0, in the order prepareFiles wrote
            // them, so the starts include progress already saved by downloadBlock. On any failure
            // the error is sent and null is returned.
            MappedByteBuffer headAuthBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, headerSize);
            long[] starts = new long[threadCount];
            long[] ends = new long[threadCount];
            for (int i = 0; i < threadCount; i++) {
                starts[i] = headAuthBuffer.getLong();
                ends[i] = headAuthBuffer.getLong();
            }
            RangeInfo rangeInfo = new RangeInfo(starts, ends);
            return rangeInfo;
        } catch (Exception e) {
            sendError(e.toString());
            return null;
        } finally {
            DownloadUtils.closeQuietly(fileChannel);
            DownloadUtils.closeQuietly(tempFileAccess);
        }
    }


    public void cancel() {
        // Only raises the flag; the running loops see it at their next check, and this method does
        // not wait for them.
        cancelled = true;
    }

    public void sendState(int length) {
        Message msg = Message.obtain();
        msg.what = 4098;
        msg.arg1 = length;
        handler.sendMessage(msg);
    }

    public void sendError(String error) {
        Message msg = Message.obtain();
        msg.what = 4104;
        msg.obj = error;
        handler.sendMessage(msg);
    }

    @Override
    public void run() {
        // 1.在开始任务前，本地检测文件以及temp文件是否存在.
        // 2.判断是否支持多线程，并绑定callback.
        try {
            File file = new File(directory, fileName);
            File fileTemp = new File(directory, fileName + ".temp");

            DownloadInfo downloadInfo = DownloadDatabase.getInstance(context).query(url);
            //原始文件和记录文件都存在
            if (DownloadUtils.fileExists(file) && DownloadUtils.fileExists(fileTemp) && downloadInfo != null && downloadInfo.getStatus() != 4098) {
                // Asks the server using the stored last-modified value. Only a successful
                // partial-content reply means the saved ranges can be reused.
                Response response = RequestManager.getInstance().executeWithLastModify(url , downloadInfo.getLastModify());
                //请求返回206，说明支持断点续传
                if (response != null && response.isSuccessful() && DownloadUtils.isPartialContent(response)) {
                    // The header size follows the block count saved with the entry. The probe
                    // response is closed because dispatchTasks makes its own range requests from
                    // the .temp offsets.
                    headerSize = recordSize * downloadInfo.getChildTaskCount();
                    sendProgress(downloadInfo.getTotalLength(), downloadInfo.getCurrentLength(), "" , true);
                    DownloadUtils.closeQuietly(response);
                } else if (!prepareFiles(response)) {
                    // If the server does not confirm a partial response, the files are rebuilt
                    // from scratch before dispatching; nothing is dispatched if that fails.
                    return;
                }
                dispatchTasks();
            } else {
                Response response = RequestManager.getInstance().execute(url);
                if (response == null || !response.isSuccessful()) {
                    sendError("Not Found");
                } else if (DownloadUtils.supportsRange(response)) {
                    if (prepareFiles(response))
                        dispatchTasks();
                } else {
                    downloadSingle(response);
                }
            }
        } catch (IOException e) {
            sendError(e.toString());
        }
    }
}
