/*
 * Exposes the SurfaceView's size as the engine canvas and turns its touch events into pooled
 * PointerEvents posted to the game. Android pointer ids are mapped onto 16 slots, and the slot
 * index becomes the event id. A down claims a slot, an up or cancel releases it, and moves are
 * reported only for pointers that hold one. The action codes are 0 for down, 1 for up and 2 for
 * move.
 */
package com.syvolor.odin.android;

import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.syvolor.odin.Canvas;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreeList;

public class AndroidCanvas implements Canvas, View.OnTouchListener {
	private AndroidApp			m_App;
	private SurfaceView			m_View;
	/**
	 * Slot table: entry i holds the Android pointer id that owns slot i, or -1 when the slot is
	 * free.
	 */
	private int[]				m_PointerIDs;
	private FreeList			m_PointerEvents;
	/**
	 * Time of the last handled move batch in milliseconds; it starts at 0.
	 */
	private long				m_LastMoveEventTime;
	
	public AndroidCanvas(AndroidApp app, SurfaceView view) {
		m_App = app;
		m_View = view;
		m_View.setOnTouchListener(this);
		m_PointerEvents = new FreeList(50, new FreeList.Creator() {
			@Override
			public Object create(Allocator allocator) {
				return new PointerEvent(allocator);
			}
		});
		m_PointerIDs = new int[16];
		for(int index=0; index<m_PointerIDs.length; index++)
			m_PointerIDs[index] = -1;
	}
	
	private int addPointerID(int id) {
		for(int index=0; index<m_PointerIDs.length; index++) {
			if (m_PointerIDs[index]==-1) {
				m_PointerIDs[index] = id;
				return index;
			}
		}
		// When all 16 slots are taken, the new pointer gets no slot and its later events are
		// ignored.
		return -1;
	}
	
	private int removePointerID(int id) {
		for(int index=0; index<m_PointerIDs.length; index++) {
			if (m_PointerIDs[index]==id) {
				m_PointerIDs[index] = -1;
				return index;
			}
		}
		return -1;
	}
	
	private int findPointerID(int id) {
		for(int index=0; index<m_PointerIDs.length; index++) {
			if (m_PointerIDs[index]==id) {
				return index;
			}
		}
		return -1;
	}
	
	/**
	 * Sends an up with coordinates (0, 0) for every occupied slot and frees it. A slot is freed
	 * even when no event could be allocated for it.
	 */
	private void cancelAllDown() {
		for(int index=0; index<m_PointerIDs.length; index++) {
			if (m_PointerIDs[index]!=-1) {
				PointerEvent pe = (PointerEvent)m_PointerEvents.alloc();
                if (pe!=null) {
                	pe.action = 1;
                    pe.id = index;
                    pe.x = 0;
                    pe.y = 0;
                    m_App.getGame().postUIEvent(pe);
                }	
				m_PointerIDs[index] = -1;
			}
		}
	}
	
	@Override
	public int getWidth() {
		return m_View.getWidth();
	}

	@Override
	public int getHeight() {
		return m_View.getHeight();
	}
	
	public SurfaceView getView() {
		return m_View;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int numPointers = event.getPointerCount();
		int actPointerIndex;
		// Both branches take the pointer index from bits 8 to 15 of the action. For example,
		// action 0x0105 is POINTER_DOWN (5) for index 1.
		if (Build.VERSION.SDK_INT<8) {
			if (numPointers==1)
				actPointerIndex = 0;
			else
				actPointerIndex = (0xFF00 & action) >> 8;
		} else {
			if (numPointers==1)
				actPointerIndex = 0;
			else
				actPointerIndex = (0xFF00 & action) >> 8;
		}

		int odinPointerID;
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A new first-finger down means any slots still held belong to a gesture that
				// never ended. They get up events first, then the case falls through to claim a
				// slot.
				cancelAllDown();
			case MotionEvent.ACTION_POINTER_DOWN: {
				odinPointerID = addPointerID(event.getPointerId(actPointerIndex));
				if (odinPointerID!=-1) {
	                PointerEvent pe = (PointerEvent)m_PointerEvents.alloc();
	                if (pe!=null) {
	                	pe.action = 0;
	                    pe.id = odinPointerID;
	                    pe.x = (int)event.getX(actPointerIndex);
	                    pe.y = (int)event.getY(actPointerIndex);
	                    m_App.getGame().postUIEvent(pe);
	                }	                
				}
			} break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP: {
				// An up for a pointer without a slot, such as one refused when the table was full,
				// posts nothing.
				odinPointerID = findPointerID(event.getPointerId(actPointerIndex));
				if (odinPointerID!=-1) {
	                PointerEvent pe = (PointerEvent)m_PointerEvents.alloc();
	                if (pe!=null) {
	                	pe.action = 1;
	                    pe.id = odinPointerID;
	                    pe.x = (int)event.getX(actPointerIndex);
	                    pe.y = (int)event.getY(actPointerIndex);
	                    m_App.getGame().postUIEvent(pe);
	                }	
	                // The up is posted with the slot id before the slot is freed for reuse.
	                removePointerID(event.getPointerId(actPointerIndex));
				}
			} break;
			case MotionEvent.ACTION_CANCEL: {
				cancelAllDown();
			} break;
			case MotionEvent.ACTION_MOVE: {
				// Throttle move events to one per 16 ms
				long time = System.currentTimeMillis();
				long eventGap = time - m_LastMoveEventTime;
				// Example: last batch at 1000 ms and now 1010 ms gives a gap of 10, so the thread
				// sleeps 6 ms. The recorded time stays 1010, because it was taken before the
				// sleep.
				if (eventGap<16) {
					long sleepTime = 16-eventGap;
					try {
						Thread.sleep(Math.max(0, sleepTime));
					} catch (InterruptedException e) {
					}
				}
				
				// A move event carries every active pointer, so each pointer holding a slot gets
				// its own move.
				for (actPointerIndex = 0; actPointerIndex < numPointers; actPointerIndex++) {
					odinPointerID = findPointerID(event.getPointerId(actPointerIndex));
					if (odinPointerID!=-1) {
		                PointerEvent pe = (PointerEvent)m_PointerEvents.alloc();
		                if (pe!=null) {
		                	pe.action = 2;
		                    pe.id = odinPointerID;
		                    pe.x = (int)event.getX(actPointerIndex);
		                    pe.y = (int)event.getY(actPointerIndex);
		                    m_App.getGame().postUIEvent(pe);
		                }	
					}
				}
				
				m_LastMoveEventTime = time;
			} break;
		}
        // Every touch is reported as consumed, including actions this switch ignores.
        return true;
	}

	@Override
	public void destroy() {
	}
}
