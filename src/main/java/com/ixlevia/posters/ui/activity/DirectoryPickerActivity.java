/*
 * Lets the user pick a directory, one folder level per activity instance. With no usable
 * "startDir" extra it lists storage volume roots. Otherwise it lists the filtered, sorted entries
 * of that directory. Tapping an entry starts a child instance for it with request 103. Tapping an
 * entry labelled as the SD card instead opens the system document-tree picker with request 104.
 * The Choose button and the tree picker end the chain: each parent relays "chosenDir" up through
 * onActivityResult, or returns the tree URI as "chosenExternalDir".
 */
package com.ixlevia.posters.ui.activity;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.StorageVolumes;
import com.ixlevia.posters.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Android Directory Chooser
 */
public class DirectoryPickerActivity extends ListActivity {
	/**
	 * Stays null at the storage-root level. It is set only when the "startDir" extra names an
	 * existing directory.
	 */
	private File currentDir;
	/**
	 * The defaults here and below apply when no extras arrive. startBrowser copies both flags to
	 * every child instance.
	 */
	private boolean showHidden = false;
	private boolean onlyDirs = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String startDir = null;
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			startDir = extras.getString("startDir");
			showHidden = extras.getBoolean("showHidden", false);
			onlyDirs = extras.getBoolean("onlyDirs", true);

			if (startDir != null) {
				File startFile = new File(startDir);
				if (startFile.isDirectory()) {
					currentDir = startFile;
				}
			}
		}

		setContentView(R.layout.directory_picker_chooser_list);

		Button btnChoose = findViewById(R.id.btnChoose);
		// The Choose button exists only inside a directory, not at the root level.
		if (currentDir != null) {
			btnChoose.setVisibility(View.VISIBLE);
			btnChoose.setText(getResources().getString(R.string.choose) + " '" + currentDir.getAbsolutePath()  + "'");
			btnChoose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String dir = getCurrentDir(DirectoryPickerActivity.this).getAbsolutePath();
					// The directory is returned only after a temp-file probe succeeds. On failure
					// the activity stays open and shows a toast.
					if (isDirWritable(dir)) {
					returnResultFor(DirectoryPickerActivity.this, "chosenDir", dir);
					}
				}
			});
		} else {
			btnChoose.setVisibility(View.INVISIBLE);
		}

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		// For an unreadable directory the method returns before any adapter is set, so the list
		// stays empty.
		if (this.currentDir != null && !this.currentDir.canRead()) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.can_not_read_folder), Toast.LENGTH_LONG).show();
			return;
		}

		final List<File> files;
		if (this.currentDir != null)
			files = filterFiles(this.currentDir.listFiles(), onlyDirs, showHidden);
		else
			files = listStorageRoots();

		// fileList must match files index for index, because the click listener reads both at the
		// same position. At the root each list comes from its own listStorageVolumes call, so both
		// calls must return the volumes in the same order.
		String[] fileList = null;
		if (this.currentDir != null)
			fileList = getFileNames(files);
		else
			fileList = getRootNames();

		ArrayAdapter<String> directoryList = new ArrayAdapter<>(this, R.layout.directory_picker_list_item, fileList);
		setListAdapter(directoryList);

		final String[] finalFileList = fileList;
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = files.get(position).getAbsolutePath();
				// The check matches a substring of the label, so any entry whose name contains the
				// SD-card text opens the tree picker. startDocumentTreePicker always returns true,
				// so browsing is skipped for such entries.
				if (finalFileList[position].contains(getString(R.string.sd_card)) && pickDocumentTreeFor(DirectoryPickerActivity.this)) {
					return;
				}
				browseDirFor(DirectoryPickerActivity.this, item);
			}
		});
	}

	/**
	 * Probes by creating and deleting a temporary file in dir. An IOException or SecurityException
	 * makes the result false and shows a toast.
	 */
	private boolean isDirWritable(String dir) {
		boolean ok = true;
		File out;
		try {
			out = File.createTempFile("tmp", null, new File(dir));
			out.delete();
		} catch (IOException | SecurityException e) {
			ok = false;
		}

		if (!ok) {
			showWritePermissionError();
		}

		return ok;
	}

	private ArrayList<File> listStorageRoots() {
		ArrayList<File> result = new ArrayList<>();
		for (StorageVolumes.StorageVolume volume : StorageVolumes.listStorageVolumes()) {
			result.add(new File(volume.path));
		}
		return result;
	}

	private String[] getRootNames() {
		Resources res = getResources();
		List<StorageVolumes.StorageVolume> volumes = StorageVolumes.listStorageVolumes();
		String[] result = new String[volumes.size()];
		int i = 0;
		for (StorageVolumes.StorageVolume v : volumes) {
			result[i++] = v.describe(res);
		}
		return result;
	}

	/**
	 * These static accessors let the anonymous listeners reach the private state and methods.
	 */
	static File getCurrentDir(DirectoryPickerActivity dpa) {
		return dpa.currentDir;
	}

	static boolean isDirWritable(DirectoryPickerActivity dpa, String dir) {
		return dpa.isDirWritable(dir);
	}

	static void browseDirFor(DirectoryPickerActivity dpa, String dir) {
		dpa.startBrowser(dir);
	}

	static boolean pickDocumentTreeFor(DirectoryPickerActivity dpa) {
		return dpa.startDocumentTreePicker();
	}

	static void returnResultFor(DirectoryPickerActivity dpa, String name, String result) {
		dpa.finishWithResult(name, result);
	}

	/**
	 * Opens a child picker for dir that keeps this instance's filters. Request code 103 tells
	 * onActivityResult to relay the child's "chosenDir".
	 */
	private void startBrowser(String dir) {
		Intent intent = new Intent(this, DirectoryPickerActivity.class);
		intent.putExtra("startDir", dir);
		intent.putExtra("showHidden", showHidden);
		intent.putExtra("onlyDirs", onlyDirs);
		startActivityForResult(intent, 103);
	}

	private boolean startDocumentTreePicker() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(intent, 104);
		return true;
	}

	/**
	 * Sends one string extra under name with RESULT_OK and closes this level of the chain.
	 */
	private void finishWithResult(String name, String result) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(name, result);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void showWritePermissionError() {
		Toast.makeText(this, "You don't have permissions to write to the selected directory", Toast.LENGTH_LONG).show();
	}

	/**
	 * Drops non-directories when dirsOnly is set and hidden entries unless showHidden is set, then
	 * sorts by File's natural path order. Example with the defaults: [c.txt, b/, .a/] becomes
	 * [b/].
	 */
	public List<File> filterFiles(File[] files, boolean dirsOnly, boolean showHidden) {
		List<File> filtered = new ArrayList<>();

		for (File file : files) {
			if (dirsOnly && !file.isDirectory())
				continue;

			if (!showHidden && file.isHidden())
				continue;

			filtered.add(file);
		}
		Collections.sort(filtered);
		return filtered;
	}

	/**
	 * Keeps the order of files, so index i names files.get(i).
	 */
	public String[] getFileNames(List<File> files) {
		String[] filenames = new String[files.size()];
		int i = 0;
		for (File file : files) {
			filenames[i++] = file.getName();
		}
		return filenames;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child leaves this instance open so the user can keep browsing at this level.
		if (resultCode != RESULT_OK) return;

		if (requestCode == 103) {
			Bundle extras = data.getExtras();
			String result = (String) extras.get("chosenDir");
			finishWithResult("chosenDir", result);
		} else if (requestCode == 104) {
			Uri treeUri = data.getData();
			// A null tree URI also leaves the activity open.
			if (treeUri != null) {
				FileIOTools.takePersistableUriPermission(this, treeUri);
				finishWithResult("chosenExternalDir", treeUri.toString());
			}
		}
	}
}
