/*
 * Builds the drum pad screen from main_fragment and forwards every pad tap to the host activity.
 * onCreateView looks up the kick pad, eight circular pads and three floating buttons, then wires
 * them. The kick pad and the three buttons get plain click listeners, while the circular pads
 * share padListener through their own circle-click callback. Each path reports the tapped view's
 * id and the view to listener, which onAttach takes from the host activity. applyTheme swaps the
 * images of all pads and the root background, so it relies on the views that onCreateView looked
 * up.
 */
package com.lordavia.drum;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordavia.drum.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class DrumPadFragment extends Fragment {
    /**
     * Holds only the eight CircleImageBtn pads, pad2 through pad9, so setupPadCallbacks can cast
     * each entry back to CircleImageBtn.
     */
    private List<View> circlePads;
    RelativeLayout rootLayout;
    ImageView kickPad;
    CircleImageBtn pad2;
    CircleImageBtn pad3;
    CircleImageBtn pad4;
    CircleImageBtn pad5;
    CircleImageBtn pad6;
    CircleImageBtn pad7;
    CircleImageBtn pad8;
    CircleImageBtn pad9;
    FloatingActionButton shakerButton;
    FloatingActionButton clapButton;
    FloatingActionButton cowbellButton;
    /**
     * Set in onAttach from the host activity. Every click path checks it for null, and a click
     * that arrives while it is null is dropped.
     */
    OnPadClickListener listener;

    /**
     * The pad argument is the tapped view's layout id, such as R.id.drum1 or R.id.drum12, not a
     * position or index, and the view itself comes alongside it.
     */
    public interface OnPadClickListener {
        public void onPadClick(int pad, View view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.main_fragment, container, false);

        // wire up the clickable views
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.parent);
        // The kick pad is looked up as a plain ImageView, so it takes an ordinary click listener
        // instead of the circle callback the other eight pads use.
        kickPad = (ImageView) rootView.findViewById(R.id.drum1);
        pad2 = (CircleImageBtn) rootView.findViewById(R.id.drum2);
        pad3 = (CircleImageBtn) rootView.findViewById(R.id.drum3);
        pad4 = (CircleImageBtn) rootView.findViewById(R.id.drum4);
        pad5 = (CircleImageBtn) rootView.findViewById(R.id.drum5);
        pad6 = (CircleImageBtn) rootView.findViewById(R.id.drum6);
        pad7 = (CircleImageBtn) rootView.findViewById(R.id.drum7);
        pad8 = (CircleImageBtn) rootView.findViewById(R.id.drum8);
        pad9 = (CircleImageBtn) rootView.findViewById(R.id.drum9);
        // drum10 to drum12 are floating action buttons, so applyTheme sets their foreground image
        // rather than their background.
        shakerButton = (FloatingActionButton) rootView.findViewById(R.id.drum10);
        clapButton = (FloatingActionButton) rootView.findViewById(R.id.drum11);
        cowbellButton = (FloatingActionButton) rootView.findViewById(R.id.drum12);

        // store circle pads in an array list for easy iteration
        circlePads = new ArrayList<>();
        circlePads.add(pad2);
        circlePads.add(pad3);
        circlePads.add(pad4);
        circlePads.add(pad5);
        circlePads.add(pad6);
        circlePads.add(pad7);
        circlePads.add(pad8);
        circlePads.add(pad9);
        // Both setup calls need the fields above already assigned. They touch disjoint sets of
        // views, so their order between themselves does not matter.
        setupClickListeners();
        setupPadCallbacks();
        return rootView;
    }

    /**
     * Gives the kick pad and the three floating buttons one anonymous listener each, and each
     * forwards the clicked view with its id.
     */
    private void setupClickListeners() {
        kickPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onPadClick(v.getId(), v);
            }
        });
        shakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onPadClick(v.getId(), v);
            }
        });
        clapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onPadClick(v.getId(), v);
            }
        });
        cowbellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onPadClick(v.getId(), v);
            }
        });
    }

    // registers the click callback on the circle pads
    private void setupPadCallbacks() {
        // The cast holds because onCreateView fills circlePads only with CircleImageBtn fields.
        for(View view : circlePads) {
            CircleImageBtn pad = (CircleImageBtn) view;
            pad.setOnCircleClickListener(padListener);
        }
    }

    /**
     * One shared instance serves all eight circular pads. It reports whichever view it is handed,
     * so the receiver tells the pads apart by id.
     */
    private CircleImageBtn.OnCircleClickListener padListener = new CircleImageBtn.OnCircleClickListener() {
        @Override
        public void onClick(View view) {
            if(listener != null) listener.onPadClick(view.getId(), view);
        }
    };

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Reads the host from getActivity rather than from the Context argument. A host that does
        // not implement OnPadClickListener makes this cast throw a ClassCastException.
        listener = (OnPadClickListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the ScreenUtil singleton with the host activity in onCreate, which the
        // fragment lifecycle runs before onCreateView.
        ScreenUtil screenUtil = ScreenUtil.getInstance();
        screenUtil.init(getActivity());

        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);


    }

    // 设置主题
    public void applyTheme(int id) {
        // Ids 0 to 4 select image sets 1 to 5. Pads 2 to 5 take that set's drum image and pads 6
        // to 9 its cymbal image; for example, id 2 gives kick3, drum3, cymbal3, sand3, clap3,
        // cowbell3 and bg3. Any other id matches no case and changes nothing.
        switch (id) {
            case 0:
                kickPad.setBackgroundResource(R.drawable.kick1);
                pad2.setBackgroundResource(R.drawable.drum1);
                pad3.setBackgroundResource(R.drawable.drum1);
                pad4.setBackgroundResource(R.drawable.drum1);
                pad5.setBackgroundResource(R.drawable.drum1);
                pad6.setBackgroundResource(R.drawable.cymbal1);
                pad7.setBackgroundResource(R.drawable.cymbal1);
                pad8.setBackgroundResource(R.drawable.cymbal1);
                pad9.setBackgroundResource(R.drawable.cymbal1);
                shakerButton.setImageResource(R.drawable.sand1);
                clapButton.setImageResource(R.drawable.clap1);
                cowbellButton.setImageResource(R.drawable.cowbell1);
                rootLayout.setBackgroundResource(R.drawable.bg1);
                break;
            case 1:
                kickPad.setBackgroundResource(R.drawable.kick2);
                pad2.setBackgroundResource(R.drawable.drum2);
                pad3.setBackgroundResource(R.drawable.drum2);
                pad4.setBackgroundResource(R.drawable.drum2);
                pad5.setBackgroundResource(R.drawable.drum2);
                pad6.setBackgroundResource(R.drawable.cymbal2);
                pad7.setBackgroundResource(R.drawable.cymbal2);
                pad8.setBackgroundResource(R.drawable.cymbal2);
                pad9.setBackgroundResource(R.drawable.cymbal2);
                shakerButton.setImageResource(R.drawable.sand2);
                clapButton.setImageResource(R.drawable.clap2);
                cowbellButton.setImageResource(R.drawable.cowbell2);
                rootLayout.setBackgroundResource(R.drawable.bg2);
                break;
            case 2:
                kickPad.setBackgroundResource(R.drawable.kick3);
                pad2.setBackgroundResource(R.drawable.drum3);
                pad3.setBackgroundResource(R.drawable.drum3);
                pad4.setBackgroundResource(R.drawable.drum3);
                pad5.setBackgroundResource(R.drawable.drum3);
                pad6.setBackgroundResource(R.drawable.cymbal3);
                pad7.setBackgroundResource(R.drawable.cymbal3);
                pad8.setBackgroundResource(R.drawable.cymbal3);
                pad9.setBackgroundResource(R.drawable.cymbal3);
                shakerButton.setImageResource(R.drawable.sand3);
                clapButton.setImageResource(R.drawable.clap3);
                cowbellButton.setImageResource(R.drawable.cowbell3);
                rootLayout.setBackgroundResource(R.drawable.bg3);
                break;
            case 3:
                kickPad.setBackgroundResource(R.drawable.kick4);
                pad2.setBackgroundResource(R.drawable.drum4);
                pad3.setBackgroundResource(R.drawable.drum4);
                pad4.setBackgroundResource(R.drawable.drum4);
                pad5.setBackgroundResource(R.drawable.drum4);
                pad6.setBackgroundResource(R.drawable.cymbal4);
                pad7.setBackgroundResource(R.drawable.cymbal4);
                pad8.setBackgroundResource(R.drawable.cymbal4);
                pad9.setBackgroundResource(R.drawable.cymbal4);
                shakerButton.setImageResource(R.drawable.sand4);
                clapButton.setImageResource(R.drawable.clap4);
                cowbellButton.setImageResource(R.drawable.cowbell4);
                rootLayout.setBackgroundResource(R.drawable.bg4);
                break;
            case 4:
                kickPad.setBackgroundResource(R.drawable.kick5);
                pad2.setBackgroundResource(R.drawable.drum5);
                pad3.setBackgroundResource(R.drawable.drum5);
                pad4.setBackgroundResource(R.drawable.drum5);
                pad5.setBackgroundResource(R.drawable.drum5);
                pad6.setBackgroundResource(R.drawable.cymbal5);
                pad7.setBackgroundResource(R.drawable.cymbal5);
                pad8.setBackgroundResource(R.drawable.cymbal5);
                pad9.setBackgroundResource(R.drawable.cymbal5);
                shakerButton.setImageResource(R.drawable.sand5);
                clapButton.setImageResource(R.drawable.clap5);
                cowbellButton.setImageResource(R.drawable.cowbell5);
                rootLayout.setBackgroundResource(R.drawable.bg5);
                break;
        }
    }
}
