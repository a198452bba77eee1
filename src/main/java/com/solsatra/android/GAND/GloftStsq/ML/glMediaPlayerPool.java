/*
 * Plays one sound resource through several MediaPlayer instances, so the same clip can overlap
 * itself. The constructor creates PoolSize players, links them into a free list inside Pool and
 * also keeps them in aSoundPool for stop and dispose. play takes a node from the free list, and a
 * node goes back to the list when its player completes or when stop finds it playing. dispose
 * stops all players, releases each one still on the free list and drops the list.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.ArrayList;

class glMediaPlayerPool
{
	private final Pool 						mPool;
	private	ArrayList<Pool.Node> 			aSoundPool 			= null;
	
	public glMediaPlayerPool(Context context,int poolID, int PoolSize)
    {
		aSoundPool = new ArrayList<Pool.Node>();
		Pool pool = new Pool();
        for (int i = 0; i < PoolSize; i++) 
        {
            MediaPlayer SoundTrack = MediaPlayer.create(context, poolID);
            Pool.Node SoundNode = pool.add(SoundTrack);
            aSoundPool.add(SoundNode);
        }
        mPool = pool;
    }
    
	public void play(final float Volume) 
	{
		if(aSoundPool != null)
		{
			// acquire waits with no timeout, so when every player is busy this blocks the calling
			// thread until one completes or is stopped.
			Pool.Node sSoundTrackAvailable = mPool.acquire();
			sSoundTrackAvailable.play(Volume, Volume);
		}
    }
	
	public void stop()
	{
		if(aSoundPool != null)
		{
            final int Poolsize = aSoundPool.size();
			for(int i=0;i<Poolsize;++i)
			 {
				 final Pool.Node SoundNode = aSoundPool.get(i);
				 SoundNode.stop();
			 }
		}
	}
	
	public void dispose()
	{
		if (aSoundPool != null) 
		{
			stop();
			mPool.dispose();
			
			aSoundPool.clear();
			aSoundPool = null;
			System.gc();
         }
    }
	
	private static final class Pool 
	{
		/**
		 * mLatch guards mHead, while mNotEmpty is the monitor that acquire waits on and release
		 * notifies; acquire takes mNotEmpty outside mLatch, so waiting never holds the list lock.
		 */
		private final Object mLatch = new Object();
		private final Object mNotEmpty = new Object();
		private Node mHead = null;

		public Pool() 
		{
        }

		/**
		 * add takes no lock and is called only from the constructor, before the pool is shared.
		 */
		Node add(MediaPlayer mediaPlayer) 
		{
		    Node node = new Node(mediaPlayer);
		    node.mNext = mHead;
		    mHead = node;
		    return node;
		}

		 Node acquire()
		 {
			 synchronized (mNotEmpty)
			 {
				 while (true)
				 {
					 synchronized (mLatch)
					 {
						 if (mHead != null)
						 {
							 Node node = mHead;
							 mHead = node.mNext;
							 return node;
						 }
					 }

					 try 
					 {
						 // An interrupt is swallowed and the loop checks the list again.
						 mNotEmpty.wait();
					 }
					 catch (InterruptedException e) 
					 {}
				 }
			 }
		 }
		
		void release(Node node) 
		{
			synchronized (mNotEmpty) 
			{
				synchronized (mLatch) 
				{
					node.mNext = mHead;
					mHead = node;
            	}

				mNotEmpty.notify();
        	}
    	}

		void dispose() 
		{
			synchronized (mLatch) 
			{
				while(mHead != null) 
				{
					Node temp = mHead.mNext;
					mHead.dispose();
					mHead = temp;
				}
			}
		}
		
		final class Node implements glMediaPlayerStream
		{
			public Node(MediaPlayer mediaPlayer) 
			{
				mPlayer = mediaPlayer;
				mediaPlayer.setLooping(false);
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public final void onCompletion(MediaPlayer mp) 
					{
						Node.this.release();
					}
				});
			}

			@Override
			public void setVolume(float leftVolume, float rightVolume) 
			{
				mPlayer.setVolume(leftVolume, rightVolume);
			}

			@Override
			public void stop() 
			{
				// only a playing node is out of the free list; pausing keeps it startable
				if (mPlayer.isPlaying())
				{
					mPlayer.pause();
					release();
				}
			}

			@Override 
			public void pause()
			{
				mPlayer.pause(); 
			}
			
			@Override
			public void resume() 
			{
				mPlayer.start(); 
			}
			
			void play(float leftVolume, float rightVolume) 
			{
				mPlayer.setVolume(leftVolume, rightVolume);
				mPlayer.start();
			}
			
			void release() 
			{
				// Rewinding before returning to the free list lets the next play start from the
				// beginning of the clip.
				mPlayer.seekTo(0);
				Pool.this.release(this);
			}

			void dispose() 
			{
				mPlayer.release();
				mPlayer = null;
			}
			
			public MediaPlayer mPlayer;
			public Node mNext;
		}
	}
}
