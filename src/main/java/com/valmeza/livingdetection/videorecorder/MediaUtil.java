/*
 * Wraps one Android MediaMuxer that writes an MP4 file from encoded video and, optionally, audio
 * samples. Callers set the path, call initMuxer, then call addTrack for each format. The muxer
 * starts as soon as the video track is added, or, when audio is enabled, as soon as both tracks
 * are added; putStream writes samples only after that. stopMuxer, releaseMuxer and release close
 * the file, calling stop only under that same track condition. restartRecording stops both
 * encoders, discards the muxer and the old file, rebuilds the muxer at the same path with the
 * saved formats, and restarts the encoders.
 */
package com.valmeza.livingdetection.videorecorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.valmeza.livingdetection.util.MyLog;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaUtil {

	/**
	 * Created lazily by getDefault without locking; release sets it to null, so the next
	 * getDefault builds a fresh object with all indices back at -1.
	 */
	private static MediaUtil instance;
	private MediaMuxer mMuxer;
	private boolean mIsAddAudioTrack = false;
	/**
	 * Read by addTrack, putStream and every stop path to decide whether audio is required, so it
	 * must be set before tracks are added.
	 */
	private boolean mIsAudioEnabled = false; // 是否启用音频录制
	/**
	 * -1 means no track of that kind has been added yet; other values come from
	 * MediaMuxer.addTrack.
	 */
	public int mAudioTrackIndex = -1;
	public int mVideoTrackIndex = -1;
	private String path;
	/**
	 * Kept so restartRecording can add the same tracks to a new muxer.
	 */
	private MediaFormat mVideoFormat = null;
	private MediaFormat mAudioFormat = null;
	private static String TAG = "MediaUtil";
	
	public static MediaUtil getDefault() {
		if(instance == null) {
			instance = new MediaUtil();
		}
		return instance;
	}

	MediaUtil() {

	}

	public boolean isAddAudioTrack() {
		return mIsAddAudioTrack;
	}
	
	public void setAudioEnabled(boolean enabled) {
		mIsAudioEnabled = enabled;
	}
	
	public boolean isAudioEnabled() {
		return mIsAudioEnabled;
	}

	/**
	 * Does nothing if that kind of track already exists or initMuxer has not run. Example with
	 * audio enabled: video is added at index 0 and the muxer does not start; audio is then added
	 * at index 1 and start() is called.
	 */
	public void addTrack(MediaFormat mediaFormat, boolean isVideo) {
		//对应轨道已添加则不重复添加
		if ((!isVideo && mAudioTrackIndex != -1) || (isVideo && mVideoTrackIndex != -1)) {
			return;
		}
		if (mMuxer == null) {
			return;
		}
		
		Log.i(TAG,String.format("添加音频轨和视频轨 :%d", isVideo ? 1 :0 ));

		int index = mMuxer.addTrack(mediaFormat);

		if(isVideo) {
			mVideoFormat = mediaFormat;
			mVideoTrackIndex = index;
		}else {
			mAudioFormat = mediaFormat;
			mAudioTrackIndex = index;
		}
		
		// Start waits until every expected track is known, because MediaMuxer accepts no addTrack
		// after start.
		if (mIsAudioEnabled) {
			if (mVideoTrackIndex != -1 && mAudioTrackIndex != -1) {
				mMuxer.start();
				MyLog.debug("MediaMuxer 已启动，音频启用: " + mIsAudioEnabled);
			}
		} else {
			if (mVideoTrackIndex != -1) {
				mMuxer.start();
				MyLog.debug("MediaMuxer 已启动，音频启用: " + mIsAudioEnabled);
			}
		}
	}

	public synchronized void putStream(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, boolean isVideo){
		if (mMuxer == null) {
			MyLog.warn("MediaMuxer为null，跳过写入数据");
			return;
		}
		
		int trackIndex = isVideo ? mVideoTrackIndex : mAudioTrackIndex;
		if (trackIndex == -1) {
			MyLog.warn((isVideo ? "视频" : "音频") + "轨道索引无效，跳过写入数据");
			return;
		}
		
		// Samples that arrive before the muxer has started are dropped, not buffered.
		if (mIsAudioEnabled) {
			if (mAudioTrackIndex == -1 || mVideoTrackIndex == -1) {
				MyLog.warn("音频轨和视频轨没有完全添加，跳过写入数据");
				return;
			}
		} else {
			if (mVideoTrackIndex == -1) {
				MyLog.warn("视频轨没有添加，跳过写入数据");
				return;
			}
		}

		// Codec-config buffers are not written as samples; the muxer takes that data from the
		// track's MediaFormat.
		boolean isCodecConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
		if (isCodecConfig) {
			MyLog.debug("跳过编解码器配置数据");
			return;
		}

		if (bufferInfo.size == 0) {
			return;
		}

		try {
			((Buffer) buffer).position(bufferInfo.offset);
			((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);
			mMuxer.writeSampleData(trackIndex, buffer, bufferInfo);
			MyLog.debug("成功写入" + (isVideo ? "视频" : "音频") + "数据，大小: " + bufferInfo.size);
		} catch (Exception e) {
			MyLog.error("写入" + (isVideo ? "视频" : "音频") + "数据失败: " + e.getMessage());
			if (e.getMessage() != null && e.getMessage().contains("trackIndex is invalid")) {
				MyLog.warn("检测到轨道索引无效，可能MediaMuxer状态异常");
			}
		}
	}

	public String getPath() {
		return path;
	}

	public String getCurrentFilePath() {
		return path;
	}

	/**
	 * 检查文件状态的辅助方法
	 */
	private void checkFileStatus(String stage) {
		try {
			if (path != null) {
				File file = new File(path);
				if (file.exists()) {
					MyLog.debug("MediaUtil " + stage + " - 文件存在: " + ", 大小: " + file.length() + " bytes");
				} else {
					MyLog.warn("MediaUtil " + stage + " - 文件不存在: " + "");
				}
			}
		} catch (Exception e) {
			MyLog.error("MediaUtil " + stage + " - 检查文件状态时发生错误: " + e.getMessage());
		}
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void initMuxer() {
		try {
			// path must be set first; any IOException becomes an unchecked RuntimeException.
			mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	// 手动停止MediaMuxer
	public void stopMuxer() {
		// 停止MediaMuxer前的详细检查
		checkFileStatus("停止MediaMuxer前");
		
		// 停止MediaMuxer，同时将未完成的写入操作写入磁盘
		try {
			// Calls stop only under the same condition that started the muxer, since stopping a
			// muxer that never started throws. mMuxer stays non-null afterward, so releaseMuxer is
			// still needed.
			if (mMuxer != null) {
				if (mIsAudioEnabled) {
					if (mAudioTrackIndex != -1 && mVideoTrackIndex != -1) {
						mMuxer.stop();
						MyLog.debug("MediaMuxer stopped successfully");
					}
				} else {
					if (mVideoTrackIndex != -1) {
						mMuxer.stop();
						MyLog.debug("MediaMuxer stopped successfully");
					}
				}
			}
		} catch (Exception e) {
			MyLog.error("停止 MediaMuxer 失败: " + e.getMessage());
		}
		
		// 停止MediaMuxer后的详细检查
		checkFileStatus("停止MediaMuxer后");
	}
	
	// 手动释放MediaMuxer
	public void releaseMuxer() {
		// 释放MediaMuxer前的详细检查
		checkFileStatus("释放MediaMuxer前");
		
		// mMuxer is set to null only if release succeeds.
		if (mMuxer != null) {
			try {
				mMuxer.release();
				mMuxer = null;
				MyLog.debug("MediaMuxer released successfully");
			} catch (Exception e) {
				MyLog.error("释放 MediaMuxer 失败: " + e.getMessage());
			}
		}
		
		// 释放MediaMuxer后的详细检查
		checkFileStatus("释放MediaMuxer后");
	}

	/**
	 * A muxer that never started is released without stop; the singleton is dropped either way.
	 */
	public void release() {
		try {
			if (mMuxer != null) {
				// 根据音频启用状态检查轨道
				boolean shouldStop = false;
				if (mIsAudioEnabled) {
					shouldStop = (mAudioTrackIndex != -1 && mVideoTrackIndex != -1);
				} else {
					shouldStop = (mVideoTrackIndex != -1);
				}
				
				// The finally block releases the muxer whether or not stop succeeded or threw.
				if (shouldStop) {
					mMuxer.stop();
				}
			}
		} catch (Exception  e) {
			MyLog.error("ERROR关闭 mp4 编辑失败");
		} finally {
			if (mMuxer != null) {
				mMuxer.release();
				mMuxer = null;
			}
		}
		instance = null;
	}

	/**
	 * 重新录制mp4
	 */
	public void restartRecording(){
		MyLog.debug("准备重新录制，覆盖原文件：" + path);

		if (path == null) {
			MyLog.warn("路径为空，无法重新录制");
			return;
		}

		try {
			// 保存当前的轨道信息，避免在重置过程中丢失
			final MediaFormat savedVideoFormat = mVideoFormat;
			final MediaFormat savedAudioFormat = mAudioFormat;
			final boolean savedHasVideoTrack = mVideoTrackIndex != -1;
			final boolean savedHasAudioTrack = mAudioTrackIndex != -1;
			
			MyLog.debug("保存的轨道信息 - 视频轨: " + savedHasVideoTrack + ", 音频轨: " + savedHasAudioTrack);
			
			// 停止编码器
			VideoEncoder videoEncoder = VideoEncoder.getInstance();
			videoEncoder.stopEncodeH264();
			MyLog.debug("视频编码器已停止编码");

			AudioEncoder audioEncoder = AudioEncoder.getInstance();
			audioEncoder.stopEncodeAac();
			MyLog.debug("音频编码器已停止编码");

			try {
				// Waits 500 ms after stopping the encoders before touching the muxer. If
				// interrupted, it restores the interrupt flag and carries on at once.
				Thread.sleep(500); // 延迟(500)毫秒
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			// 停止并释放MediaMuxer，确保文件被正确关闭
			if (mMuxer != null) {
				try {
					// 根据音频启用状态检查轨道
					boolean shouldStop = false;
					if (mIsAudioEnabled) {
						shouldStop = (mAudioTrackIndex != -1 && mVideoTrackIndex != -1);
					} else {
						shouldStop = (mVideoTrackIndex != -1);
					}
					
					if (shouldStop) {
						mMuxer.stop();
						MyLog.debug("MediaMuxer 已停止");
					}else{
						MyLog.debug("MediaMuxer 未启动，跳过 stop()");
					}
				} catch (Exception e) {
					MyLog.error("停止 MediaMuxer 出错" + e.getMessage());
				}

				try {
					mMuxer.release();
					MyLog.debug("MediaMuxer 已释放");
				} catch (Exception e) {
					MyLog.error("释放 MediaMuxer 出错" + e.getMessage());
				}
			}
			
			// 重置MediaMuxer相关状态
			mMuxer = null;
			mAudioTrackIndex = -1;
			mVideoTrackIndex = -1;
			mAudioFormat = null;
			mVideoFormat = null;
			mIsAddAudioTrack = false;
			
			MyLog.debug("MediaMuxer 内部状态已重置");

			// 删除旧的输出文件（可选，如果要完全覆盖）
			File oldFile = new File(path);
			if (oldFile.exists()) {
				boolean deleted = oldFile.delete();
				MyLog.debug("旧文件删除结果: " + deleted);
				if (!deleted) {
					MyLog.warn("删除旧文件失败，可能导致文件覆盖问题");
				}
			} else {
				MyLog.debug("旧文件不存在，无需删除");
			}

			// 重新初始化MediaMuxer
			initMuxer();
			MyLog.debug("MediaMuxer 已重新初始化");
			
			// 重新添加轨道
			if (savedHasVideoTrack && savedVideoFormat != null) {
				// The re-added tracks can start the new muxer here. If audio is enabled but no
				// audio format was saved, the muxer stays unstarted and putStream drops every
				// sample.
				addTrack(savedVideoFormat, true);
				MyLog.debug("视频轨已重新添加，索引: " + mVideoTrackIndex);
			}
			
			// 只有在启用音频录制时才添加音频轨
			if (mIsAudioEnabled && savedHasAudioTrack && savedAudioFormat != null) {
				addTrack(savedAudioFormat, false);
				MyLog.debug("音频轨已重新添加，索引: " + mAudioTrackIndex);
			}

			// 重新启动编码器
			videoEncoder.StartEncodeH264Data();
			MyLog.debug("视频编码器已重新启动");

			// The audio encoder restarts only when audio is enabled, matching the track added
			// above.
			if (mIsAudioEnabled) {
				audioEncoder.startEncodeAacData();
				MyLog.debug("音频编码器已重新启动");
			}

			MyLog.debug("MediaMuxer 重启完成，准备开始新的录制");

		} catch (Exception e) {
			MyLog.error("重新录制初始化失败" + e.getMessage());
			// 如果重新初始化失败，将状态重置为初始状态
			mMuxer = null;
			mAudioTrackIndex = -1;
			mVideoTrackIndex = -1;
			mAudioFormat = null;
			mVideoFormat = null;
			mIsAddAudioTrack = false;
		}
	}
}
