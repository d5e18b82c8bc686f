/*
 * Shows a three-level camera browser in one fragment class whose mode comes from the arguments set
 * by the factory methods. In the states and roads modes the list holds Strings from
 * CameraDatabase, and a tap pushes a new fragment one level down, first to a state's roads and
 * then to a road's cameras. In the road-cameras mode it holds Camera objects shown with an image,
 * a reload button and a share button. onCreate reads the arguments, and onViewCreated builds the
 * adapter and title and then calls reloadCameras to fill the cameras list. Images load lazily, and
 * each finished load refreshes the whole list.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridemex.radarbot.cameras.Camera;
import com.bridemex.radarbot.cameras.CameraDatabase;

import common.util.text.TextFormatter;

import java.util.List;

public class CameraListFragment extends ProAwareFragment implements  AdapterView.OnItemClickListener {
    /**
     * Top level: no state or road is passed, so both fields read null in onCreate.
     */
    public static CameraListFragment newStateListFragment() {
        CameraListFragment fragment = new CameraListFragment();
        Bundle args = new Bundle();
        args.putInt("PARAM_MODE", MODE_STATES);
        fragment.setArguments(args);
        return fragment;

    }
    /**
     * Needs both the state and the road whose cameras are listed.
     */
    public static CameraListFragment newRoadCamerasFragment(String state, String road) {
        CameraListFragment fragment = new CameraListFragment();
        Bundle args = new Bundle();
        args.putInt("PARAM_MODE", MODE_ROAD_CAMS);
        args.putString("PARAM_STATE", state);
        args.putString("PARAM_ROAD", road);
        fragment.setArguments(args);
        return fragment;

    }
    /**
     * Carries the tapped state so the road list and its later camera list know which state to
     * query.
     */
    public static CameraListFragment newRoadListFragment(String state) {
        CameraListFragment fragment = new CameraListFragment();
        Bundle args = new Bundle();
        args.putInt("PARAM_MODE", MODE_ROADS);
        args.putString("PARAM_STATE", state);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Picks the CameraDatabase query by mode. The list holds Strings for states and roads and
     * Camera objects for road cameras, and getView and onItemClick cast to match.
     */
    public void reloadCameras() {
        switch (mode) {
            case MODE_STATES:
                cameras = CameraDatabase.getStates();
                break;
            case MODE_ROADS:
                cameras = CameraDatabase.getRoads(state);
                break;
            case MODE_ROAD_CAMS:
                cameras = CameraDatabase.getCameras(state, road);
                break;
        }

        // adapter is only assigned in onViewCreated, so this needs onViewCreated to have run first.
        adapter.notifyDataSetChanged();
    }

    // Adapter for list view
    private class CameraListAdapter extends BaseAdapter {
        public CameraListAdapter() {
            LayoutInflater.from(getContext());
        }

        @Override
        public int getCount() {
            // cameras is null until reloadCameras runs, so the list shows no rows before then.
            return cameras != null ? cameras.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return cameras.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // mode is assigned only in onCreate, so a recycled convertView is always the cell type
            // created for this mode and the casts below hold.
            if (mode == MODE_STATES || mode == MODE_ROADS) {
                if (convertView == null) {
                    convertView = new SimpleCellView(getContext());
                }
                SimpleCellView cell = (SimpleCellView) convertView;
                String name = (String) cameras.get(position);
                if (mode == MODE_STATES) {
                    cell.setIcon(R.drawable.icono_pin_camara_provincias);
                } else {
                    cell.setIcon(R.drawable.icono_camara_carretera);
                }
                cell.setText(name);
            } else {
                if (convertView == null) {
                    convertView = new CameraCellView(getContext());
                }

                CameraCellView cell = (CameraCellView) convertView;
                Camera camera = (Camera) cameras.get(position);
                cell.bind(camera);
                // With an image already present the spinner is hidden. Otherwise it is shown and a
                // load starts whose callback refreshes the list; that calls getView again, which
                // then finds the image.
                if (camera.image != null) {
                    cell.getLoadingIndicator().setVisibility(View.INVISIBLE);
                } else {
                    cell.getLoadingIndicator().setVisibility(View.VISIBLE);
                    camera.loadImage(new Camera.OnImageLoadedListener() {
                        @Override
                        public void onLoaded(Camera camera) {
                            notifyDataSetChanged();
                        }
                    });
                }

                // The cell is stored as the tag so the shared listeners reach the camera currently
                // bound to that row, even after the row is recycled.
                cell.getReloadButton().setTag(cell);
                cell.getReloadButton().setOnClickListener(reloadClickListener);

                cell.getShareButton().setTag(cell);
                cell.getShareButton().setOnClickListener(shareClickListener);
            }
            return convertView;
        }
        /**
         * Skips a camera that is already loading, so repeated taps do not start overlapping
         * refreshes; when loading ends the whole list is refreshed.
         */
        private final View.OnClickListener reloadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraCellView cell = (CameraCellView) v.getTag();
                Camera camera = cell.getCamera();
                if (camera.isLoading() == false) {
                    cell.getLoadingIndicator().setVisibility(View.VISIBLE);
                    camera.refresh(new Camera.OnImageLoadedListener() {
                        @Override
                        public void onLoaded(Camera camera) {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        /**
         * Passes the row's bound camera to ThemeUtils.shareCamera.
         */
        private final View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraCellView cell = (CameraCellView) v.getTag();
                Camera camera = cell.getCamera();
                ThemeUtils.shareCamera(getContext(), camera);
            }
        };
    }

    /**
     * Row for a state or road name; its child views are looked up on first use and then cached.
     */
    private class SimpleCellView extends LinearLayout {
        private ImageView iconView;
        private TextView textView;


        public SimpleCellView(Context context) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.simple_cell, this, true);
        }

        public void setIcon(int resId) {
            if (iconView == null)
                iconView = (ImageView) findViewById(R.id.icon);

            iconView.setImageResource(resId);
        }

        public void setText(String text) {
            if (textView == null)
                textView = (TextView) findViewById(R.id.text);

            textView.setText(text);
        }
    }

    /**
     * Row for one camera; it keeps the bound Camera so the button listeners can reach it through
     * the tag.
     */
    private class CameraCellView extends LinearLayout {
        private ImageView imageView;
        private TextView nameTextView;
        private  ProgressBar loadingView;
        private ImageButton reloadButtonView;
        private ImageButton shareButtonView;
        Camera camera;

        public CameraCellView(Context context) {
            super(context);

            Log.d("CAM", "new CameraCell");

            LayoutInflater.from(context).inflate(R.layout.camera_cell, this, true);
        }

        public Camera getCamera() {
            return camera;
        }

        public ImageView getImageView() {
            if (imageView == null)
                imageView = (ImageView) findViewById(R.id.cameraImage);

            return imageView;
        }

        public ProgressBar getLoadingIndicator() {
            if (loadingView == null) {
                loadingView = (ProgressBar) findViewById(R.id.loadingIndicator);
            }
            return loadingView;
        }

        public TextView getNameView() {
            if (nameTextView == null)
                nameTextView = (TextView) findViewById(R.id.nameText);

            return nameTextView;
        }

        public ImageButton getReloadButton() {
            if (reloadButtonView == null) {
                reloadButtonView= (ImageButton) findViewById(R.id.reloadButton);
            }
            return reloadButtonView;
        }

        public ImageButton getShareButton() {
            if (shareButtonView == null) {
                shareButtonView = (ImageButton) findViewById(R.id.shareButton);
            }
            return shareButtonView;
        }

        /**
         * When the row is recycled for another camera, the previous camera is released first,
         * while rebinding the same camera keeps it. The image view gets camera.image, which is
         * still null while a load is pending.
         */
        public void bind(Camera camera) {
            if (camera != this.camera && this.camera != null) {
                this.camera.release();
            }
            this.camera = camera;

            getNameView().setText(TextFormatter.format("%s - %s", camera.road, camera.name));
            getImageView().setImageBitmap(camera.image);
        }
    }

    CameraListAdapter adapter;
    /**
     * Raw list: Strings in the states and roads modes, Camera objects in the road-cameras mode.
     */
    List cameras;
    ListView listView;

    // modes of what to display in the list
    private static final int MODE_STATES = 0;
    private static final int MODE_ROADS = 1;
    private static final int MODE_ROAD_CAMS = 2;

    // current displayed list mode
    int mode;

    // variables used when displaying roads and road cameras
    String state;
    String road;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Bundle bundle = getArguments();
        // Relies on arguments set by a factory method; state and road read null when that factory
        // did not put them.
        mode = bundle.getInt("PARAM_MODE");
        state = bundle.getString("PARAM_STATE");
        road = bundle.getString("PARAM_ROAD");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle saveInstanceState) {
        return layoutInflater.inflate(R.layout.cameras_list, viewGroup, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle saveInstanceState) {
        super.onViewCreated(rootView, saveInstanceState);

        listView = (ListView) rootView.findViewById(R.id.list);
        // The adapter must exist before reloadCameras, at the end of this method, calls
        // notifyDataSetChanged on it.
        listView.setAdapter(adapter = new CameraListAdapter());
        listView.setOnItemClickListener(this);

        TextView title = (TextView) rootView.findViewById(R.id.headerText);
        switch (mode) {
            case MODE_STATES: {
                title.setText(R.string.select_state_title);
                break;
            }
            case MODE_ROADS: {
                title.setText(R.string.select_road_title);
                break;
            }
            // The road-cameras mode has no header, so the title view is taken out of the layout.
            default: {
                title.setVisibility(View.GONE);
                break;
            }
        }
        reloadCameras();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Drills down one level: a state opens its road list, and a road opens that state's
        // cameras using the state field. Taps in the road-cameras mode do nothing.
        switch (mode) {
            case MODE_STATES: {
                // This local shadows the state field; it is the tapped state passed to the new
                // fragment.
                String state = (String) cameras.get(position);
                getNavigationFragment().replaceFragment(newRoadListFragment(state));
                break;
            }
            case MODE_ROADS: {
                String road = (String) cameras.get(position);
                getNavigationFragment().replaceFragment(newRoadCamerasFragment(state, road));
                break;
            }
        }
    }
}
