/*
 * On a background thread, walks the installed packs and encrypts in place the jpg, png and xml
 * files of each non-font pack whose content reports itself invalid. Each file is encoded into a
 * sibling copy; the original is then deleted and the copy takes its name. A listener attached at
 * any time receives the pack being started, percentages and a final stop call. The finished flag
 * and setListener share the object's lock, so that stop call is not missed.
 */
package com.ixlevia.photostudio.utils.packs;

import com.ixlevia.photostudio.algorithm.NDKBridge;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.PackageRemovalTask;

import app.context.StudioLib;
import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PackEncryptionTask implements Runnable {
  public interface PackEncryptionListener {
    public void processStartedForPack(ContentItem contentItem);

    public void processInProgress(int progress);

    public void processStopped();
  }

  private volatile PackEncryptionListener listener;

  private volatile boolean finished;

  private void encryptFile(File srcFile, File destFile, KeyStreamCipher cypher) throws Exception {
    String srcName = srcFile.getPath();

    FileInputStream srcStream = null;
    FileOutputStream fos = null;

    try {
      srcStream = new FileInputStream(srcFile);
      fos = new FileOutputStream(destFile);
      byte[] buffer = new byte[8192];
      // offset stays 0. Each chunk of up to 8192 bytes is encoded and written from the start of
      // the buffer, and the cipher's position carries across chunks.
      int offset = 0;

      while (true) {
        int len = srcStream.read(buffer, offset, buffer.length);
        if (len == -1)
          break;

        cypher.encodeBuffer(buffer, offset, len);
        fos.write(buffer, offset, len);
      }
    } finally {
      FileIOTools.close(srcStream);
      FileIOTools.close(fos);
    }

    // Both streams are closed in the finally block above before the original is deleted and the
    // copy renamed to its path.
    if (!srcFile.delete())
      throw new Exception("Can't delete file: " + srcFile.getPath());

    if (!destFile.renameTo(new File(srcName)))
      throw new Exception("Can't rename file");
  }

  private void encryptPack(ContentItem contentItem) {
    if (listener != null)
      listener.processStartedForPack(contentItem);

    int packId = contentItem.getPackId();
    String sku = contentItem.getSku();

    try {
      File packDir = new File(StudioLib.getPacksStore().getPackDirectory(contentItem));
      File[] files = packDir.listFiles();
      if (files == null || files.length == 0)
        throw new Exception("No files for pack: " + sku);

      int i = 0;
      int total = files.length;
      for (File file : files) {
        // Progress counts every listed file, not only encrypted ones. With 3 files it reports 33,
        // 66 and 100.
        if (listener != null)
          listener.processInProgress(++i * 100 / total);

        String fileName = file.getName();

        // Suffixes are matched without a dot, and pack.xml is included.
        if (fileName.endsWith("jpg") || fileName.endsWith("png") || fileName.endsWith("xml")) {
          NDKBridge bridge = new NDKBridge();
          // A new cipher for each file starts the key stream at position 0, which is what
          // DecryptingInputStream resets to.
          KeyStreamCipher cypher = new KeyStreamCipher(bridge.getKey(contentItem.getSku()).getBytes());

          File destFile = new File(packDir, fileName + "x");
          // Fails if a copy with the x suffix is left over, which aborts this pack.
          if (!destFile.createNewFile())
            throw new Exception("Can't create DST file: " + destFile.getPath());

          encryptFile(file, destFile, cypher);
        }
      }

      contentItem.reset();
    } catch (Exception e) {
      Logger.logError(e, "::::Some error:");
      // On any failure the pack is removed on this same thread, and progress 100 is still reported
      // below.
      new PackageRemovalTask(contentItem).run();
    }

    if (listener != null)
      listener.processInProgress(100);
  }

  public boolean isFinished() {
    return finished;
  }

  public synchronized void setListener(PackEncryptionListener listener) {
    this.listener = listener;
    if (listener != null && finished)
      listener.processStopped();
  }

  public void start() {
    new Thread(this).start();
  }

  @Override
  public void run() {
    // перебираем пакеты, шифруем
    for (ContentItem ci : StudioLib.getPacksStore().getAvailablePacks()) {
      if (!ci.isInstalled())
        continue;

      // font packs (type 8) are skipped
      if (StudioLib.getPacksStore().isPackOfType(ci.getPackId(), 8))
        continue;

      PackValidity descr = (PackValidity) ci.getContent();
      if (!descr.isValid()) {
        encryptPack(ci);
        try {
          // Pauses between encrypted packs; an interrupt is ignored.
          Thread.sleep(200);
        } catch (Exception e) {
        }
      }
    }

    // This uses the same lock as setListener. A listener set before this block is told here; one
    // set after it is told by setListener.
    synchronized (this) {
      finished = true;
      if (listener != null)
        listener.processStopped();
    }
  }
}
