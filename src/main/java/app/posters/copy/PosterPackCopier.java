/*
 * Copies style content from a source pack into a destination pack. Both packs are fetched by id
 * from the packs store and must hold Style descriptors. loadPacks runs only from copyPageSize and
 * addFilesToPage, so copyFiles, copyReplacementFile and buildCustomStyle depend on one of those
 * having run first. addFilesToPage appends duplicated entries to a destination page, copyFiles
 * copies the matching files and masks to numbered page folders, copyReplacementFile overwrites
 * masked files with one picture, and buildCustomStyle writes the edited descriptor back.
 */
package app.posters.copy;

import android.graphics.RectF;

import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.CommonUtils;
import app.context.StudioLib;
import com.ixlevia.posters.core.App;
import com.ixlevia.posters.data.style.Style;
import com.ixlevia.posters.data.style.StyleFile;
import com.ixlevia.posters.data.style.StylePage;
import com.ixlevia.posters.data.style.StyleText;
import com.ixlevia.posters.utils.CustomStyleBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PosterPackCopier {
	/**
	 * Zero means no source pack; loadPacks then leaves sourceStyle unset.
	 */
	private final int sourcePackId;
	
	private final int destPackId;
	
	protected Style sourceStyle;
	protected Style destStyle;
	
	protected ContentItem sourcePack;
	protected ContentItem destPack;
	
	public PosterPackCopier(int sourcePackId, int destPackId) {
		this.sourcePackId = sourcePackId;
		this.destPackId = destPackId;
	}
	
	/**
	 * Checks whether an "element" file of the page overlaps one of the page texts.
	 */
	private boolean overlapsText(StylePage page, StyleFile file) {
		// Only names containing "element" are tested; every other file is treated as not
		// overlapping.
		if (!file.getName().contains("element"))
			return false;

		// This is the file's height as a fraction of the page height. For example, a 10-unit
		// element on a 2000-unit page gives 0.005, which is at or below 0.01, so it counts as
		// overlapping without checking any text.
		float overlap = (file.getY2() - file.getY1()) / page.getHeight();
		float overlapFraction = 0.01f;
		if (overlap <= overlapFraction)
			return true;

		List<StyleText> texts = page.getStrings();
		if (texts == null || texts.isEmpty())
			return false;

		for (StyleText text : texts) {
			RectF textBox = new RectF(text.getX1(), text.getY1(),
					text.getX2(), text.getY2());
			RectF fileRect = new RectF(file.getX1(), file.getY1(),
					file.getX2(), file.getY2());
			if (CommonUtils.containsRect(fileRect, textBox))
				return true;
		}
		return false;
	}

    /**
     * Writes the destination style descriptor and resets the destination pack.
     */
    public void buildCustomStyle() throws Exception {
        String descriptorJson = App.getGson().toJson(destStyle);
        // reset runs only if the write returns normally, because an exception from
        // writeDescriptorJson skips it.
        CustomStyleBuilder.Companion.writeDescriptorJson(destPack.getPath(), descriptorJson, destPack.getPackId());
        destPack.reset();
    }
    
    public void copyPageSize(int pageIndex) throws Exception {
		loadPacks();
		// Pages are matched by the same index in both styles, so pageIndex must exist in each or
		// get throws.
		StylePage srcPage = sourceStyle.getPages().get(pageIndex);
		StylePage dstPage = destStyle.getPages().get(pageIndex);
		dstPage.setWidth(srcPage.getWidth());
		dstPage.setHeight(srcPage.getHeight());
	}
    
    public void copyFiles(boolean allowOverlap) throws Exception {
    	for (int i = 0; i < sourceStyle.getPages().size(); i++) {
			// Folders are numbered from 1, so page 0 goes to folder "1" under the destination pack
			// name, the same path addFilesToPage assigns.
			File dstDir = new File(destPack.getName(), String.valueOf(i + 1));
			if (!dstDir.exists() && !dstDir.mkdirs())
				throw new Exception("can't create dir at: " + dstDir.getPath());

			StylePage srcPage = sourceStyle.getPages().get(i);
			for (StyleFile srcFile : srcPage.getFiles()) {
				String fileName = srcFile.getName();

				if (fileName.contains("image") || fileName.contains("fill")) {
					// With allowOverlap false, unmasked image or fill files are skipped, while
					// masked ones are still copied.
					if (!allowOverlap && srcFile.getMaskName().isEmpty())
						continue;
				}
				if (overlapsText(srcPage, srcFile))
					continue;

				File srcFg = new File(srcFile.getPath(), srcFile.getName());
				File dstFg = new File(dstDir, srcFile.getName());

				// createNewFile returns false for an existing file, so rerunning over a populated
				// folder throws here instead of overwriting.
				if (!dstFg.createNewFile())
					throw new Exception("can't create file: "
							+ dstFg.getPath());

				if (!FileIOTools.copyFile(srcFg.getPath(), dstFg.getPath()))
					throw new Exception("Can't copy file. Source: " + srcFg
							+ " destination: " + dstFg.getPath());

				if (!srcFile.getMaskName().isEmpty()) {
					File srcMask = new File(srcFile.getPath(),
							srcFile.getMaskName());
					File dstMask = new File(dstDir,
							srcFile.getMaskName());

					if (!dstMask.createNewFile())
						throw new Exception("can't create file: "
								+ dstMask.getPath());

					if (!FileIOTools.copy(PhotoPath.ofPath(srcMask.getPath()),
							PhotoPath.ofPath(dstMask.getPath())))
						throw new Exception("Can't copy file. Source: " + srcMask
								+ " destination: " + dstMask.getPath());
				}
			}
		}
    }

	/**
	 * Load the source and destination packages.
	 */
	protected void loadPacks() throws Exception {
		// Each pack is fetched only while its field is null, so later calls reuse the first loaded
		// packs and styles.
		if (sourcePackId != 0)
			if (sourcePack == null) {
				sourcePack = StudioLib.getPacksStore().getPack(sourcePackId);
				if (sourcePack == null)
					throw new Exception("pack is null: " + sourcePackId);

				System.out.println("::::src pack: " + sourcePack.getName());

				if (sourcePack.getContent() instanceof Style)
					sourceStyle = (Style) sourcePack.getContent();
				else
					throw new IllegalArgumentException("Source pack descriptor is wrong type (not style).");
			}

		if (destPack == null) {
			destPack = StudioLib.getPacksStore().getPack(destPackId);
			if (destPack == null)
				throw new Exception("pack is null: " + destPackId);

			System.out.println("::::dst pack: " + destPack.getName());

			if (destPack.getContent() instanceof Style)
				destStyle = (Style) destPack.getContent();
			else
				throw new IllegalArgumentException("Destination pack descriptor is wrong type (not style).");
		}
	}
	
	public void addFilesToPage(int pageIndex, boolean allowOverlap)
			throws Exception {
		loadPacks();
		StylePage srcPage = sourceStyle.getPages().get(pageIndex);
		StylePage dstPage = destStyle.getPages().get(pageIndex);

		// The current list is copied so new entries are appended after the page's existing files
		// before the list is set back.
		List<StyleFile> dstFiles = new ArrayList<StyleFile>(dstPage.getFiles());

		for (StyleFile srcFile : srcPage.getFiles()) {
			String fileName = srcFile.getName();

			if (fileName.contains("image") || fileName.contains("fill")) {
				if (!allowOverlap && srcFile.getMaskName().isEmpty())
					continue;
			}
			if (overlapsText(srcPage, srcFile))
				continue;

			dstFiles.add(srcFile.duplicate());
		}

		// write the new file list
		dstPage.setFiles(dstFiles);
		// Every entry, including ones already on the page, gets the destination pack name plus the
		// 1-based page folder; for example, index 0 becomes name/1/.
		for (StyleFile f : dstPage.getFiles())
			f.setPath(destPack.getName() + File.separator
					+ String.valueOf(pageIndex + 1) + File.separator);
	}
	
	public void copyReplacementFile(PhotoPath picPath, int pageIndex)
			throws Exception {
		StylePage dstPage = destStyle.getPages().get(pageIndex);
		List<StyleFile> dstFilesClone = dstPage.getFiles();
		
		for (int j = 0; j < dstFilesClone.size(); j++) {
			StyleFile dstFile = dstFilesClone.get(j);
			// Only masked files are replaced. Each is deleted if present and recreated from
			// picPath, so every masked slot on the page ends up holding the same picture.
			if (!dstFile.getMaskName().isEmpty()) {
				File dir = new File(dstFile.getPath());
				if (!dir.exists() && !dir.mkdirs())
					throw new Exception("Can't create dir: "
							+ dir.getPath());

				File dstFg = new File(dir, dstFile.getName());
				if (dstFg.exists() && !dstFg.delete())
					throw new Exception("Can't delete: "
							+ dstFg.getPath());

				if (!dstFg.createNewFile())
					throw new Exception("Can't create the file: "
							+ dstFg.getPath());

				if (!FileIOTools.copy(picPath, dstFg.getPath()))
					throw new Exception("Can't copy file. Source: " + picPath
							+ " destination: " + dstFg.getPath());
			}
		}
	}
}
