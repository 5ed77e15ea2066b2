package com.neusoft.learning.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

//brings file wiping
public class FileWiper {
    private static FileWiper instance = null;
    private String filePath = "";
    private boolean busy = false;
    /**
     * 加密的长度
     */
    private final int headerSize = 89;

    private FileWiper() {
        // Exists only to defeat instantiation.
    }

    public static FileWiper getInstance() {
        synchronized (FileWiper.class) {
            if (instance == null) {
                instance = new FileWiper();
            }
        }
        return instance;
    }

    /**
     * 加密文件头
     *
     * @param file
     * @return
     */
    private boolean xorHeader(final String file) {
        boolean flag = false;
        try {
            File f = new File(file);
            RandomAccessFile randomFile = new RandomAccessFile(f, "rw");
            long size = randomFile.length();
            size = size < headerSize ? size : headerSize;
            FileChannel fileChannel = randomFile.getChannel();
            // Only the bytes to XOR are mapped, so a file shorter than 89 bytes keeps its length.
            MappedByteBuffer mappedByteBuffer = fileChannel.map(
                    FileChannel.MapMode.READ_WRITE, 0, size);
            for (int i = 0; i < size; i++) {
                byte tmp = mappedByteBuffer.get(i);
                byte rst = (byte) (tmp ^ i);
                mappedByteBuffer.put(i, rst);
            }
            mappedByteBuffer.force();
            mappedByteBuffer.clear();
            fileChannel.close();
            randomFile.close();
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * finding file path
     * @param strFile
     * @return
     * @throws IOException
     */

    private String readFirstLine(String strFile) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(strFile));
        String strLine = br.readLine();
        br.close();
        return strLine;
    }

    /**
     * XORs the header of the given file
     * @param filePath
     * @return false if the file could not be changed
     */
    public boolean wipeFile(String filePath) {
        return xorHeader(filePath);
    }



    /**
     * delete the file whose path is stored in the first line of the record file
     */
    public synchronized void removeRecordedFile() {
        busy = true;
        if (new File(filePath).exists()) {
            try {
                String realFilePath = readFirstLine(filePath);
                File tmpFile = new File(realFilePath);
                tmpFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        busy = false;
    }
}
