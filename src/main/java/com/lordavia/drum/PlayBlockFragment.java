/*
 * Turns the multi-touch events that MainActivity forwards into presses on twelve drum pad images,
 * and reports each new hit to the host activity as a 1-based note. onCreateView finds the pads,
 * sets up the per-pointer table and registers the touch handler with the activity; onDestroy
 * unregisters it. The handler shares two pieces of state: padPressed records which pads are shown
 * down, and activePointers records which pad each pointer index holds. showPadDown and releasePad
 * swap a pad between its down and up images. Notes go out only after notifying is switched on
 * through either setter.
 */
package com.lordavia.drum;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordavia.drum.utils.DisplayUtils;

public class PlayBlockFragment extends Fragment{

    /**
     * Inflated in onCreateView; findChild and all pad lookups depend on it, so they are valid only
     * after that call.
     */
    View rootView;
    private int[] buttonIds;
    private NoteListener listener;
    private ImageView[] pads;
    /**
     * True while a pad is shown down; a second pointer landing on a held pad then neither redraws
     * it nor sends another note.
     */
    private boolean[] padPressed;
    /**
     * Set in onAttach and read by findPad to turn the 50dp offset into pixels.
     */
    private float density;
    private RelativeLayout parentLayout;
    /**
     * One slot per pointer index, holding the pad index that pointer holds or -1; the table has
     * room for ten pointers.
     */
    private int[] activePointers;
    private MainActivity.TouchListener touchListener;
    /**
     * Starts false, so no notes reach the listener until a setter enables them.
     */
    private boolean notifyEnabled;

    /**
     * The host activity must implement this, because onAttach casts the activity to it.
     */
    public interface NoteListener{
        void onNoteHit(int note);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.play_block_fragment, container, false);
        buttonIds = new int[12];
        // Views are resolved by the names stn1 to stn12, so pads[0] is stn1; this index order
        // decides the drawable used and the note number sent.
        for(int i = 1; i < 13; i++){
            String idName = "stn" + i;
            int id = getResources().getIdentifier(idName, "id", getActivity().getPackageName());
            buttonIds[i-1] = id;
        }
        pads = new ImageView[12];
        padPressed = new boolean[12];
        for(int i=0;i<buttonIds.length;i++){
            pads[i] = (ImageView)rootView.findViewById(buttonIds[i]);
            padPressed[i] = false;
        }
        activePointers = new int[10];
        // Every slot starts at -1, which means no pad.
        for(int i=0;i< activePointers.length; i++){
            activePointers[i] = -1;
        }
        parentLayout = (RelativeLayout)rootView.findViewById(R.id.parent);

        // The views themselves are not touched: this handler receives events from MainActivity and
        // tests their coordinates against the pad bounds.
        touchListener = new MainActivity.TouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                int pointerCount = event.getPointerCount();

                //for every pointer, check if it is on a pad
                for(int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++){
                    //whether this pointer is on a pad, so its pad can be released if the touch moves off it
                    boolean onPad = false;
                    // Returns the first pad in index order that contains the point, or -1 when the
                    // point is on no pad.
                    int padId = findPad(event.getX(pointerIndex), event.getY(pointerIndex), pads);
                    //if pointer is on a pad
                    if(padId != -1){
                        onPad = true;
                        // Only down, up and move actions change state; for any other action a
                        // pointer on a pad leaves everything as it was.
                        switch (event.getActionMasked()){

                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_POINTER_DOWN:
                                //set pointer's active state
                                activePointers[pointerIndex] = padId;
                                if(!padPressed[padId]){
                                    //show pad as down
                                    showPadDown(padId);
                                    if(notifyEnabled && listener != null){
                                        // The note is one higher than the index: pad 0 gives note
                                        // 1 and pad 11 gives note 12.
                                        listener.onNoteHit(padId + 1);
                                    }
                                    padPressed[padId] = true;
                                }
                                break;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                //if pointer on pad was lifted
                                if(event.getActionIndex() == pointerIndex) {
                                    //shift the following pointers down by one
                                    for (int i = pointerIndex; i < activePointers.length; i++) {
                                        if (i != activePointers.length - 1) {
                                            if (activePointers[i + 1] >= 0) {
                                                activePointers[i] = activePointers[i + 1];
                                            } else {
                                                activePointers[i] = -1;
                                            }
                                        } else {
                                            activePointers[i] = -1;
                                        }
                                    }
                                    //check if another pointer is still on pad
                                    boolean stillPressed = false;
                                    // The pad stays shown down if any other slot still names it,
                                    // for example when two fingers were on pad 4 and only one
                                    // lifts.
                                    for (int i = 0; i < activePointers.length; i++) {
                                        if (activePointers[i] == padId) {
                                            stillPressed = true;
                                            break;
                                        }
                                    }
                                    if (!stillPressed) {
                                        releasePad(padId);
                                        padPressed[padId] = false;
                                    }
                                }
                                break;

                            case MotionEvent.ACTION_MOVE:
                                //check if pointer has moved from original pad
                                int originalPadId = activePointers[pointerIndex];
                                boolean isFound = false;
                                // Only pads within five indices of the held pad are tested, from
                                // +5 down to -5 and clipped to 0..11. With pad 2 held, pads 7 down
                                // to 0 are checked. A pad further away is not found, so the
                                // pointer is handled as if it had left the pads.
                                for(int x = originalPadId + 5; x >= originalPadId - 5; x--){
                                    if(x >= 0 && x < pads.length){
                                        //check if pointer is inside this pad
                                        if(isInsidePad(event.getX(pointerIndex), event.getY(pointerIndex), pads[x], x)){
                                            //if pointer moved onto a different pad
                                            if(x != originalPadId){
                                                isFound = true;
                                                // The slot is cleared first so that the scan below
                                                // does not count this pointer as still holding its
                                                // original pad.
                                                activePointers[pointerIndex] = -1;
                                                //check if original and new pad are still being pressed by a pointer
                                                boolean originalPressed = false;
                                                boolean newPressed = false;
                                                // Only the first pointerCount slots are scanned,
                                                // which match the pointers in this event.
                                                for(int i = 0; i < pointerCount; i++){
                                                    if(activePointers[i] == originalPadId){
                                                        originalPressed = true;
                                                    }
                                                    if(activePointers[i] == x){
                                                        newPressed = true;
                                                    }
                                                }
                                                //press the new pad if no other pointer holds it
                                                if(!newPressed){
                                                    if(notifyEnabled && listener != null){
                                                        listener.onNoteHit(x + 1);
                                                    }
                                                    showPadDown(x);
                                                    padPressed[x] = true;
                                                }
                                                activePointers[pointerIndex] = x;
                                                if(!originalPressed){
                                                    releasePad(originalPadId);
                                                    padPressed[originalPadId] = false;
                                                }
                                                // Stops at the first new pad found; later indices
                                                // are not tested.
                                                break;
                                            }else{
                                                // The pointer is still inside its own pad, so
                                                // nothing changes.
                                                isFound = true;
                                            }
                                        }
                                    }
                                }
                                //not inside any pad near the original one
                                if(!isFound){
                                    onPad = false;
                                }
                        }
                    }
                    //if not on a pad and event is move, release current pointer
                    if(event.getActionMasked() == MotionEvent.ACTION_MOVE && !onPad && activePointers[pointerIndex] != -1){
                        releasePad(activePointers[pointerIndex]);
                        padPressed[activePointers[pointerIndex]] = false;
                        //free its slot; the pointer is still down, so the following slots stay
                        activePointers[pointerIndex] = -1;
                    }
                    //if a pointer off the pads was lifted, remove it: shift the following pointers down by one
                    if((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) && !onPad && event.getActionIndex() == pointerIndex){
                        for(int x = pointerIndex; x < activePointers.length; x++){
                            if(x != activePointers.length - 1){
                                if(activePointers[x + 1] >= 0){
                                    activePointers[x] = activePointers[x+1];
                                }else{
                                    activePointers[x] = -1;
                                }
                            }else{
                                activePointers[x] = -1;
                            }
                        }
                    }
                }
            }
        };
        ((MainActivity)getActivity()).addTouchListener(touchListener);
        return rootView;
    }

    /**
     * Sets the pressed image for the given index and the pressed mat background. The index must be
     * 0 to 11, or the pads array access fails.
     */
    public void showPadDown(int padNumber){
        switch(padNumber){
            case 0: pads[padNumber].setImageResource(R.drawable.bass_drum_down); break;
            case 1: pads[padNumber].setImageResource(R.drawable.snare_tom_down); break;
            case 2: pads[padNumber].setImageResource(R.drawable.low_tom_down); break;
            case 3: pads[padNumber].setImageResource(R.drawable.mid_tom_down); break;
            case 4: pads[padNumber].setImageResource(R.drawable.high_tom_down); break;
            case 5: pads[padNumber].setImageResource(R.drawable.closehh_down); break;
            case 6: pads[padNumber].setImageResource(R.drawable.splash_crash_down); break;
            case 7: pads[padNumber].setImageResource(R.drawable.ride_cymbal_down); break;
            case 8: pads[padNumber].setImageResource(R.drawable.openhh_down); break;
            case 9: pads[padNumber].setImageResource(R.drawable.sandham_down); break;
            case 10: pads[padNumber].setImageResource(R.drawable.clap_down); break;
            case 11: pads[padNumber].setImageResource(R.drawable.ring_down); break;
        }
        pads[padNumber].setBackgroundResource(R.drawable.mat_pressed);
    }

    /**
     * Mirrors showPadDown: sets the up image and the plain mat background for pad indices 0 to 11.
     */
    public void releasePad(int padNumber){
        switch(padNumber){
            case 0: pads[padNumber].setImageResource(R.drawable.bass_drum_up); break;
            case 1: pads[padNumber].setImageResource(R.drawable.snare_tom_up); break;
            case 2: pads[padNumber].setImageResource(R.drawable.low_tom_up); break;
            case 3: pads[padNumber].setImageResource(R.drawable.mid_tom_up); break;
            case 4: pads[padNumber].setImageResource(R.drawable.high_tom_up); break;
            case 5: pads[padNumber].setImageResource(R.drawable.closehh_up); break;
            case 6: pads[padNumber].setImageResource(R.drawable.splash_crash_up); break;
            case 7: pads[padNumber].setImageResource(R.drawable.ride_cymbal_up); break;
            case 8: pads[padNumber].setImageResource(R.drawable.openhh_up); break;
            case 9: pads[padNumber].setImageResource(R.drawable.sandham_up); break;
            case 10: pads[padNumber].setImageResource(R.drawable.clap_up); break;
            case 11: pads[padNumber].setImageResource(R.drawable.ring_up); break;
        }
        pads[padNumber].setBackgroundResource(R.drawable.mat);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement NoteListener.
        listener = (NoteListener)getActivity();
        density = getResources().getDisplayMetrics().density;
    }

    //find which pad pointer is currently on
    private int findPad(float x, float y, ImageView[] pads){
        // pad bounds are shifted down by 50dp
        int padOffset=(int)(50*density+0.5f);
        int padId = -1;
        for(int i = 0; i < pads.length; i++){
            // The comparisons are strict, so a point exactly on an edge counts as outside; where
            // bounds overlap, the lower index wins.
            if(x > pads[i].getLeft() && x < pads[i].getRight() && y > pads[i].getTop() + padOffset && y < pads[i].getBottom() + padOffset){
                padId = i;
                break;
            }
        }
        return padId;
    }

    private boolean isInsidePad(float x, float y, ImageView pad, int padId){
        // This gets the 50dp offset from DisplayUtils instead of the cached density that findPad
        // uses.
        int padOffset=DisplayUtils.dpToPx(getActivity(),50f);

        return x > pad.getLeft() && x < pad.getRight() && y > pad.getTop()+padOffset && y < pad.getBottom()+padOffset;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity)getActivity()).removeTouchListener(touchListener);
    }



    /**
     * Looks only inside rootView, so it works only after onCreateView.
     */
    public View findChild(int childId){
        return rootView.findViewById(childId);
    }

    /**
     * Both this setter and setNotifyActive write the same flag.
     */
    public void setNotifyEnabled(boolean v){
       notifyEnabled = v;
    }

    public void setNotifyActive(boolean v){
        notifyEnabled = v;
    }

}
