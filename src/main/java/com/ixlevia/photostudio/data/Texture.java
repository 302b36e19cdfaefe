/*
 * Locates a texture either by pack id or by a file path and file name, and carries a TextureModel
 * built from the texture id. Equality and hashing depend only on id and packId, so the path, file
 * name, size flag and timestamp never affect set or map lookups. hasPath and toPhotoPath read the
 * path and file name. updateTimestamp records wall-clock time whenever it is called.
 */
package com.ixlevia.photostudio.data;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.context.StudioLib;
import model.ImageModel;
import model.TextureModel;

/**
 * Contains information about texture. Used to obtain a texture location.
 */
public class Texture implements IdentifiedItem {
	private int id;
	private int packId;
	private String path;
	private boolean big;
	private final ImageModel model;
	private long timestamp;
	private String fileName;
	
	public Texture(int textureId, int packId) {
		this(textureId, packId, false);
	}

	public Texture(int textureId, int packId, boolean big) {
		this.id = textureId;
		this.packId = packId;
		this.big = big;
		model = new TextureModel(textureId);
	}

	/**
	 * A texture made from a path alone keeps packId at 0. This constructor sets the path through
	 * setPath, while the next one assigns the field directly.
	 */
	public Texture(int textureId, String path) {
		this.id = textureId;
		setPath(path);
		model = new TextureModel(textureId);
	}

	public Texture(int textureId, String path, int packId) {
		this.id = textureId;
		this.packId = packId;
		this.path = path;
		model = new TextureModel(textureId);
	}

	@Override
	public int getPackId() {
		return packId;
	}

	@Override
	public void clearFavorite() {
		// Writes "0" to a remote config key made of the prefix and the id; for id 7 the key is
		// FAVORITE_TEXTURE_BG:7.
		StudioLib.getRemoteConfig().setString("FAVORITE_TEXTURE_BG:" + getId(), "0");
	}
        
    public PhotoPath toPhotoPath() {
		return PhotoPath.of(path, fileName);
	}
    
    public long getTimestamp() {
		return timestamp;
	}
    
	public String getFileName() {
		return fileName;
	}
	
	@Override
	public int hashCode() {
		// Matches equals by using only id and packId; id 3 in pack 2 gives (31*1+3)*31+2 = 1056.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + packId;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Texture other = (Texture) obj;
		if (id != other.id)
			return false;
		return packId == other.packId;
	}

	@Override
	public String toString() {
		// Leaves out fileName and timestamp, so two textures that print alike may still differ in
		// those fields.
		return "Texture [id=" + id 
				+ ", pack=" + packId 
				+ ", path=" + path
				+ ", big=" + big
				+ "]";
	}

	public boolean isBig() {
		return big;
	}

	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public String getPath() {
		return path;
	}
	
	@Override
	@Nullable
	public ImageModel getModel() {
		return model;
	}

	public void updateTimestamp() {
		// Stays 0 until this is first called. The value is wall-clock milliseconds, so it can move
		// backwards if the system clock is changed.
		timestamp = System.currentTimeMillis();
	}

	public boolean hasPath() {
		// TextUtils.isEmpty treats both null and "" as empty, so a non-empty path or a non-empty
		// file name on its own is enough.
		return !TextUtils.isEmpty(path) || !TextUtils.isEmpty(fileName);
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
