/*
 * Fetches images over HTTP on background threads and hands each result to a Handler, which runs it
 * on the Looper of the calling thread. Only loadDrawable reads and fills the shared static
 * imageCache, and the retrying loaders never touch it. Every access to the map in this class locks
 * AsyncImageLoader.class, which clearImgCache also holds because it is a static synchronized
 * method.
 */
package com.mitatec.sdk.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * 
 * 异步加载URL图片
 * 
 * 
 */
public class AsyncImageLoader {

	/**
	 * Shared by every instance. Soft references let the runtime reclaim drawables under memory
	 * pressure, so an entry can stay in the map after its drawable is gone. The loading threads
	 * and the UI thread reach it only while holding AsyncImageLoader.class.
	 */
	public static HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * Recreates the map only after clearImgCache has set it to null, so existing entries stay
	 * shared by all instances.
	 */
	public AsyncImageLoader() {
		synchronized (AsyncImageLoader.class) {
			if (imageCache == null) {
				imageCache = new HashMap<String, SoftReference<Drawable>>();
			}
		}
	}

    /**
     * clearCache为true时，清空图片缓存
     * @param clearCache
     */
	public AsyncImageLoader(boolean clearCache) {
		// Passing true replaces the shared map, so every instance loses its entries. Passing false
		// leaves the map as it is, even when it is null.
		if (clearCache) {
		    //从缓存中删除掉图片
			synchronized (AsyncImageLoader.class) {
				imageCache = new HashMap<String, SoftReference<Drawable>>();
			}
		}
	}

	/**
	 * On a cache hit the drawable is returned at once and is also posted to imageCallback.
	 * Otherwise null is returned and the fetched result, which may be null, arrives later. The
	 * calling thread needs a Looper, since Handler() binds to it.
	 */
	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {

        //创建了图片加载Handler
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};

		//判断图片的路径缓存中是否保存本地,本地有图片时直接进行显示
		SoftReference<Drawable> softReference;
		synchronized (AsyncImageLoader.class) {
			softReference = imageCache.get(imageUrl);
		}
		if (softReference != null) {
			// A key whose reference was cleared, or that holds a failed result, leads to a fresh
			// fetch.
			Drawable drawable = softReference.get();
			//判断是都拿到缓存图片
			if (drawable != null) {
				handler.sendMessage(handler.obtainMessage(0, drawable));
				return drawable;
			}
		}
        //创建演示进行网络请求，加载图片资源
		new Thread() {
			@Override
			public void run() {
				//根据图片访问路径加载图片
				Drawable	drawable= loadImageFromUrl(imageUrl);

				// A null result is cached too. The next call sees the key, gets null from the
				// reference and loads again. clearImgCache may have dropped the map meanwhile.
				synchronized (AsyncImageLoader.class) {
					if (imageCache != null) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				}
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}

    /**
     * 加载单个图片访问路径
     * @param url
     * @return
     */
	public static Drawable loadImageFromUrl(String url) {
		// Only strings starting with http, https included, are requested, and anything else gives
		// null. Malformed URLs and I/O errors are printed and also give null.
		URL imageUrl;
		InputStream in = null;
		if (url.startsWith("http")) {
			Drawable drawable = null;
			try {
				imageUrl = new URL(url);
				in = (InputStream) imageUrl.openConnection().getContent();
				drawable = Drawable.createFromStream(in, "src");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return drawable;
		}
		return null;
	}



    /**
     * Fetches once, then retries up to tryAgainCount times while the result is null, so 3 means at
     * most four requests and 0 or less means one. A null or empty URL starts nothing, and the
     * callback never runs.
     */
    public void loadDrawableFromUrl( final String imageUrl, final int tryAgainCount, final ImageCallback imageCallback) {
        if (!TextUtils.isEmpty( imageUrl )) {
            // 创建了图片加载Handler
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    imageCallback.imageLoaded( (Drawable) message.obj, imageUrl );
                }
            };
            //创建演示进行网络请求，加载图片资源
            new Thread() {
                @Override
                public void run() {
                    Drawable drawable = loadImageFromUrl( imageUrl );
                    int i = 1;
                    //多尝试加载几次
                    while (i <= tryAgainCount && drawable == null) {
                        //根据图片访问路径加载图片
                        drawable = loadImageFromUrl( imageUrl );
                        i++;
                    }
                    handler.sendMessage( handler.obtainMessage( 0, drawable ) );
                }
            }.start();
        }
    }

    public void loadDrawableFromUrl( final String imageUrl, final ImageCallback imageCallback) {
        loadDrawableFromUrl( imageUrl,3, imageCallback );
    }

    /**
     * Uses the same scheme with a fixed count of 3, but the result goes into iv, and defaultImgRes
     * is shown when all four attempts give null.
     */
    public void showDrawableFromUrl(final ImageView iv, final String imageUrl, int defaultImgRes) {
        if (!TextUtils.isEmpty( imageUrl )) {
            // 创建了图片加载Handler
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    Drawable drawable = (Drawable) message.obj;
                    if (drawable != null) {
                        iv.setImageDrawable( drawable );
                    } else {
                        iv.setImageResource( defaultImgRes );
                    }
                }
            };
            //创建演示进行网络请求，加载图片资源
            new Thread() {
                @Override
                public void run() {
                    Drawable drawable = loadImageFromUrl( imageUrl );
                    int i = 1;
                    int tryAgainCount = 3;
                    //多尝试加载几次
                    while (i <= tryAgainCount && drawable == null) {
                        //根据图片访问路径加载图片
                        drawable = loadImageFromUrl( imageUrl );
                        i++;
                    }

                    handler.sendMessage( handler.obtainMessage( 0, drawable ) );
                }
            }.start();
        }
    }

    /**
     * Leaves imageCache null, so a put from a fetch still in progress is skipped until a
     * constructor builds a new map.
     */
    public static synchronized void clearImgCache() {
        if (imageCache != null) {
            imageCache.clear();
            imageCache = null;
        }
    }

    /**
	 * 请求Url返回的响应
	 * 
	 *
	 * 
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

}
