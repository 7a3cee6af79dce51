/*
 * Wraps an AudioRecord so that a background thread captures audio continuously into a ring buffer
 * of shorts, while read() hands the buffered audio to the consumer. For each captured chunk, the
 * thread also reports an RMS volume to the listener. startRecording must come first, because it
 * starts the hardware and the capture thread. stop() only clears the recording flag; the thread
 * then stops the hardware and marks the record released. bufferLock guards the ring indices and
 * wakes a waiting reader, and releaseLock lets release() wait for the thread to finish before the
 * native record is freed.
 */
package com.baidu.voicerecognition.android;

import android.media.AudioRecord;

/**
 * A thread is created to record audio all the time, and the volume is read at the same time.
 * The recorded audio is kept in a ring buffer until read() takes it.
 */
public class BufferedAudioRecord extends AudioRecord
{
	/**
	 * Ring-buffer indices in shorts. readPos == writePos means empty; the writer never moves up to
	 * the reader.
	 */
	private int readPos;
	private int writePos;
	private VoiceRecorder recorder;
	private short[] buffer;
	private VoiceRecorder.VoiceRecorderListener listener;
	private int bufferSize;
	private boolean recording=true;
	private boolean endOfStream = false;

	private int chunkSize;
	private Object releaseLock;
	private Object bufferLock;
	private boolean released;
	private boolean started;
	private short[] chunk;

	public BufferedAudioRecord(VoiceRecorder.VoiceRecorderListener listener,int audioSource, int sampleRateInHz,
	                           int channelConfig, int audioFormat, int bufferSizeInBytes,
	                           int bufferByteWidth, VoiceRecorder recorder) 
			throws IllegalArgumentException 
	{
		// The platform record gets an eighth of the requested bytes, while the ring buffer below
		// holds all of them as 16-bit samples: 64000 bytes give 32000 shorts here and 8000 bytes
		// to the platform.
		super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes/8);
		readPos=0;
		writePos=0;
		this.listener=listener;
		buffer =new short[bufferSizeInBytes/2];	
		// Each capture pass reads up to this many shorts into chunk.
		chunkSize=Utility.getVoiceDataSizeInShort(sampleRateInHz,bufferByteWidth, audioFormat);
		chunk=new short[chunkSize];
		this.recorder=recorder;
		bufferLock = new Object();
		released=false;
		releaseLock=new Object();
		bufferSize=buffer.length;
	}

	@Override
	public void release()
	{
		synchronized( releaseLock){
			// Without a running capture thread there is nothing to wait for, so the native record
			// is freed at once.
			if(released||!started){
				super.release();
			}else{
				// Ends the capture loop, which then marks the record released.
				recording=false;
				try{
					// wait() gives up releaseLock, so the capture thread can enter its final
					// block, stop the hardware and notify.
					releaseLock.wait(); 
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				super.release();
			}
		}
	}

	@Override
	public void startRecording() throws IllegalStateException 
	{
		startRecordingInternal();
		started=true;
		Runnable r=new Runnable(){

			@Override
			public void run(){
				while(recording){
					// A result of zero or less ends capture and marks end of stream, so later
					// read() calls return -1.
					int n=readInternal(chunk,0,chunkSize);
					if(n>0){
						long volume=calculateVolume(chunk,n);
						listener.onProgress(recorder,volume);
						synchronized(bufferLock){
							// Writer at or ahead of reader, and the chunk fits before the end. The
							// modulo wraps an exact fit to 0, unless the reader is there: equal
							// indices would read as empty.
							if(writePos>=readPos&&(writePos+n<bufferSize||writePos+n==bufferSize&&readPos>0)){
								System.arraycopy(chunk,0,buffer,writePos,n);
								writePos+=n;
								writePos=writePos%bufferSize;
								bufferLock.notify();
							}else if(writePos>=readPos&&writePos+n>bufferSize&&writePos+n-bufferSize<readPos){
								System.arraycopy(chunk,0,buffer,writePos,bufferSize-writePos);
								System.arraycopy(chunk,bufferSize-writePos,buffer,0,writePos+n-bufferSize);
								writePos=writePos+n-bufferSize;	
								bufferLock.notify();
							}else if(readPos-writePos>n){
								System.arraycopy(chunk,0,buffer,writePos,n);
								writePos+=n;
								bufferLock.notify();
							}
						}
					}else{
						endOfStream=true;
						break;
					}
				}

				// Wakes any reader blocked in read() so that it sees recording has stopped.
				synchronized(bufferLock){
					bufferLock.notify();
				}
				synchronized(releaseLock){
					try{
						// The hardware stops here, on the capture thread, after its last read. An
						// IllegalStateException from a record that is already stopped is ignored.
						stopInternal();
					}catch(IllegalStateException e){
					}
					released=true;
					releaseLock.notify();
				}
			}
		};		

		new Thread(r).start();
	}

	protected void startRecordingInternal() throws IllegalStateException
	{
		super.startRecording();
	}

	/**
	 * Root mean square of every second sample, capped at 512 samples. A 320-sample chunk uses 160
	 * samples at indices 0, 2, ..., 318, and a 2000-sample chunk uses the first 512 even indices.
	 * The mean is integer-divided before the square root.
	 */
	private static long calculateVolume(short []samples,int chunkSize)
	{
		if(samples==null){
			return 0;
		}
		int step=2;
		int maxSampleSize=512;
		int stepSampleSize=Math.min(chunkSize/step,maxSampleSize);

		if(stepSampleSize<=0){
			return 0;
		}
		long sumSquare=0;

		for(int i=0;i<stepSampleSize;i++){
			sumSquare+=samples[i*step]*samples[i*step];
		}
		return (long)Math.sqrt(sumSquare/stepSampleSize);
	}

	@Override
	public void stop() throws IllegalStateException 
	{
		// Only signals the capture thread; the hardware stops on that thread once its current read
		// returns.
		recording=false;
	}

	protected void stopInternal() throws IllegalStateException
	{
		super.stop();
	}

	/**
	 * Returns exactly sizeInShorts shorts or no data, never a partial read. The first branch
	 * handles contiguous data with the writer ahead. The second handles data that wraps, copying
	 * up to the end of the buffer and then from index 0.
	 */
	@Override
	public int read(short[] audioData, int offsetInShorts, int sizeInShorts)
	{
		if(endOfStream)
		{
			return -1;
		}

		synchronized(bufferLock){
			if(writePos-readPos>=sizeInShorts){
				System.arraycopy(buffer,readPos,audioData,offsetInShorts,sizeInShorts);
				readPos+=sizeInShorts;
				return sizeInShorts;
			}else if(writePos<readPos&&writePos+bufferSize-readPos>=sizeInShorts){
				if(readPos+sizeInShorts<=bufferSize){
					System.arraycopy(buffer,readPos,audioData,offsetInShorts,sizeInShorts);
					readPos+=sizeInShorts;
					return sizeInShorts;
				}else{
					System.arraycopy(buffer,readPos,audioData,offsetInShorts,bufferSize-readPos);
					System.arraycopy(buffer,0,audioData,offsetInShorts+bufferSize-readPos,sizeInShorts+readPos-bufferSize);
					readPos=sizeInShorts+readPos-bufferSize;
					return sizeInShorts;
				}
			}else{	
				try{
					// Waits for one notification (a new chunk or the end of capture) and then
					// retries once. If the arriving chunk is smaller than the request, too little
					// data can remain, and the result is 0 while recording continues.
					bufferLock.wait();
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				if(writePos-readPos>=sizeInShorts){
					System.arraycopy(buffer,readPos,audioData,offsetInShorts,sizeInShorts);
					readPos+=sizeInShorts;
					return sizeInShorts;
				}else if(writePos<readPos&&writePos+bufferSize-readPos>=sizeInShorts){
					if(readPos+sizeInShorts<=bufferSize){
						System.arraycopy(buffer,readPos,audioData,offsetInShorts,sizeInShorts);
						readPos+=sizeInShorts;
						return sizeInShorts;
					}else{
						System.arraycopy(buffer,readPos,audioData,offsetInShorts,bufferSize-readPos);
						System.arraycopy(buffer,0,audioData,offsetInShorts+bufferSize-readPos,sizeInShorts+readPos-bufferSize);
						readPos=sizeInShorts+readPos-bufferSize;
						return sizeInShorts;
					}
				}else{
					// Once recording has stopped and too little data is buffered, the fixed
					// negative code tells the caller that recording is over.
					return recording?0:-2147483548;
				}
			}
		}
	}

	/**
	 * Reads directly from the platform record; the capture thread uses this.
	 */
	protected int readInternal(short[] audioData, int offsetInShorts, int sizeInShorts)
	{
		return super.read(audioData,offsetInShorts,sizeInShorts);
	}

}
