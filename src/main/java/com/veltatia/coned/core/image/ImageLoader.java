/*
 * Process-wide singleton that shows bitmaps in ImageViews, from ImageCache when present and
 * otherwise from a background task that fetches through ImageUtils and caches the result. While a
 * task is pending, the view holds a LoadedDrawable that draws the stub bitmap and weakly points
 * back to its task. That link lets a later request, and the finished task itself, tell whether the
 * view still belongs to that task. A manager limits how many tasks run at once and stacks the
 * rest. init should be called first so the storage flag and stub bitmap are set.
 */
package com.veltatia.coned.core.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that loads images into image views, optionally using LQ versions
 */
public class ImageLoader {
	public enum Mode {
		SIMPLE, WITH_REFLECTION;
	}

	private static ImageLoader instance = new ImageLoader();
	private ImageLoadingTasksManager tasksManager = new ImageLoadingTasksManager();
	private Mode mode;
	private ImageCache imageCache;
	/**
	 * Handed to ImageUtils by every task, and null until init is called.
	 */
	private AtomicBoolean isExternalStorageAvailable;
	private Bitmap stubBitmap;

	private ImageLoader() {
		imageCache = new ImageCache();
		mode = Mode.SIMPLE;
	}

	public static ImageLoader getInstance() {
		return instance;
	}

	public void init(AtomicBoolean isExternalStorageAvailable, Bitmap stubBitmap) {
		this.isExternalStorageAvailable = isExternalStorageAvailable;
		this.stubBitmap = stubBitmap;
	}

	public void setMaxRunningTasksCount(int maxRunningTasksCount) {
		// Affects only later execute calls; tasks already running are not stopped.
		tasksManager.maxRunningTasksCount = maxRunningTasksCount;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setStubBitmap(Bitmap bitmap) {
		this.stubBitmap = bitmap;
	}

	/**
	 * Loads image to the imageView
	 * 
	 * @param imageUrl
	 *            is used to download image if it is not in cache
	 * @param imageFilePath
	 *            is used as the cache key and as the path of the image file
	 * @param imageView
	 * @param imageQuality
	 */
	public void loadImageToImageView(String imageUrl, String imageFilePath, ImageView imageView, ImageUtils.ImageQuality imageQuality) {
		// The cache is keyed by file path, not by URL.
		Bitmap bitmap = imageCache.getBitmapFromCache(imageFilePath);
		if (bitmap == null) {
			loadImage(imageFilePath, imageUrl, imageView, imageQuality);
		}
		else {
			// On a cache hit, the task still attached to this view is cancelled unless its URL
			// equals the given path string, so it cannot later overwrite the cached bitmap.
			cancelPotentialLoading(imageFilePath, imageView);
			if (imageView != null) {
				if (mode == Mode.SIMPLE) {
					imageView.setImageBitmap(bitmap);
				}
				else {
					// The reflected bitmap is built anew on every display and is not cached.
					imageView.setImageBitmap(ImageUtils.getBitmapWithRefelection(bitmap));
				}
				// Clears any placeholder background.
				imageView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	private void loadImage(String imageFilePath, String imageUrl, ImageView imageView, ImageUtils.ImageQuality imageQuality) {
		ImageLoadingTask task = new ImageLoadingTask(imageView, imageUrl, imageFilePath, imageQuality);
		// Replacing the view's drawable detaches any older task from this view: its onPostExecute
		// no longer finds itself on the view and leaves it alone, although it is not cancelled.
		LoadedDrawable loadedDrawable = new LoadedDrawable(task);

		if (imageView != null) {
			imageView.setImageDrawable(loadedDrawable);
		}
		tasksManager.execute(task);
	}

	/**
	 * Cancel any task working previously with this ImageView
	 */
	private void cancelPotentialLoading(String imageUrl, ImageView imageView) {
		ImageLoadingTask imageLoadingTask = getImageLoadingTask(imageView);

		if (imageLoadingTask != null) {
			String url = imageLoadingTask.getImageUrl();
			if ((url == null) || (!url.equals(imageUrl))) {
				// Only sets the flag. The task stops when doInBackground or the copy inside
				// ImageUtils next checks it.
				imageLoadingTask.cancel();
			}
		}
	}

	/**
	 * Find task associated with this imageView
	 */
	private ImageLoadingTask getImageLoadingTask(ImageView imageView) {
		ImageLoadingTask result = null;
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			// Any other drawable, including a bitmap already shown, means the view has no pending
			// task.
			if (drawable instanceof LoadedDrawable) {
				result = ((LoadedDrawable) drawable).getImageLoadingTask();
			}
		}

		return result;
	}

	public void cancelLoadingImages() {
		// Drops only waiting tasks. Running ones finish normally, and views of dropped tasks keep
		// the stub drawable.
		tasksManager.clear();
	}

	private class ImageLoadingTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Weak, so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private String imageFilePath;
		private ImageUtils.ImageQuality imageQuality;
		private String imageUrl;
		/**
		 * Shared with the ImageUtils calls so that a cancel can also stop the fetch partway
		 * through.
		 */
		private AtomicBoolean isCanceled = new AtomicBoolean(false);

		public ImageLoadingTask(ImageView imageView, String imageUrl, String imageFilePath, ImageUtils.ImageQuality imageQuality) {
			super();
			this.imageViewReference = new WeakReference<ImageView>(imageView);
			this.imageQuality = imageQuality;
			this.imageFilePath = imageFilePath;
			this.imageUrl = imageUrl;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void cancel() {
			isCanceled.set(true);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			if (!isCanceled.get()) {
				// LOW loads through getBitmapLqAndCacheHq; every other quality is fetched as
				// MEDIUM.
				switch (imageQuality) {
					case LOW:
						bitmap = ImageUtils.getBitmapLqAndCacheHq(imageUrl, imageFilePath, isCanceled, isExternalStorageAvailable);
						break;
					default:
						bitmap = ImageUtils.getBitmap(imageUrl, imageFilePath, isCanceled, isExternalStorageAvailable, ImageUtils.ImageQuality.MEDIUM);
						break;
				}
				// The bitmap is cached even if the task was cancelled during the fetch; a null
				// result is ignored by the cache.
				imageCache.addBitmapToCache(imageFilePath, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled result is never displayed, though it may already be in the cache.
			if (isCanceled.get()) {
				bitmap = null;
			}
			if (imageViewReference != null && bitmap != null) {
				// If the view was collected, this is null, getImageLoadingTask returns null, and
				// the check below fails, so nothing is drawn.
				final ImageView imageView = imageViewReference.get();
				final ImageLoadingTask imageLoadingTask = getImageLoadingTask(imageView);
				// True only while the view still shows this task's LoadedDrawable.
				if (this == imageLoadingTask && !isCanceled.get()) {
					if (mode == Mode.SIMPLE) {
						imageView.setImageBitmap(bitmap);
					}
					else {
						imageView.setImageBitmap(ImageUtils.getBitmapWithRefelection(bitmap));
					}
					imageView.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			// Runs for every outcome, including cancel and failure, so the slot is always freed or
			// handed to a waiting task.
			notifyCompleted(this);
		}

		private void notifyCompleted(ImageLoadingTask imageLoadingTask) {
			tasksManager.remove(imageLoadingTask);
		}
	}

	private class LoadedDrawable extends BitmapDrawable {
		/**
		 * Weak, so the drawable does not keep the task alive. If the task is collected, the view
		 * is treated as having no pending load.
		 */
		private final WeakReference<ImageLoadingTask> imageLoadingTaskRef;

		public LoadedDrawable(ImageLoadingTask imageLoadingTask) {
			// The stub stays visible until the task sets the loaded bitmap.
			super(stubBitmap);
			imageLoadingTaskRef = new WeakReference<ImageLoadingTask>(imageLoadingTask);
		}

		public ImageLoadingTask getImageLoadingTask() {
			return imageLoadingTaskRef.get();
		}
	}

	private static class ImageLoadingTasksManager {

		public static final int DEFAULT_MAX_RUNNING_TASKS_COUNT = 7;
		private int runningTasksCount;
		private int maxRunningTasksCount = DEFAULT_MAX_RUNNING_TASKS_COUNT;
		/**
		 * Waiting tasks start last-in first-out, so the most recent request runs next.
		 */
		private Stack<ImageLoadingTask> tasksStack = new Stack<ImageLoadingTask>();

		public ImageLoadingTasksManager() {
			super();
		}

		public synchronized void execute(ImageLoadingTask imageLoadingTask) {
			// Tasks run on the thread pool, so up to the maximum run at once.
			if (runningTasksCount < maxRunningTasksCount) {
				// Counts only tasks started directly. Tasks started from the stack reuse a
				// finished task's slot.
				this.runningTasksCount++;
				imageLoadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				tasksStack.push(imageLoadingTask);
			}
		}

		public synchronized void remove(ImageLoadingTask imageLoadingTask) {
			// A finishing task hands its slot to the newest waiting task, so the count stays the
			// same. For example, with a maximum of 7 and 9 requests, 7 run and 2 wait; the first
			// to finish starts the ninth, and the count stays 7.
			if (!tasksStack.isEmpty()) {
				ImageLoadingTask newImageLoadingTask = tasksStack.peek();
				newImageLoadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				tasksStack.pop();
			}
			else {
				runningTasksCount--;
			}
		}

		public synchronized void clear() {
			// The running count is unchanged because stacked tasks were never counted.
			tasksStack.clear();
		}

	}
}
