/*
 * Builds the stream options dialog: a camera preview-size spinner, a filter spinner, an ISO seek
 * bar and a fast-connection checkbox, all bound to a StreamSettings object passed in beforehand.
 * Before the dialog is created, the host passes in the settings, the camera and the Event
 * callbacks through the setters; onCreateDialog then inflates the layout and fills each control.
 * Size and checkbox changes are written straight into the settings object, while filter and ISO
 * changes only go to their callbacks. Save calls save() and then hands the settings to onSave;
 * Cancel only closes the dialog, so earlier in-memory edits stay in the object unsaved.
 */
package com.callenor.live;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.seu.magicfilter.utils.MagicFilterType;

import java.util.ArrayList;
import java.util.List;

public class StreamOptionsFragment extends DialogFragment {

    Spinner mCameraSizes;
    Spinner mFilter;
    CheckBox mConnectionFast;
    View view;
    /**
     * Must be set through setSettings before the dialog is created, because onCreateDialog reads
     * connectionFast from it at once and the listeners write into it.
     */
    StreamSettings settings;
    /**
     * Set in onAttach and cleared in onDetach; it is the context of both spinner adapters, so the
     * controls can only be filled while the fragment is attached.
     */
    private StreamActivity activity;
    private Event onSave;
    private Event onIso;
    private Event onDimensions;
    private Event onFilter;
    /**
     * Optional; when it is not set, the size spinner gets no entries.
     */
    private Camera mCamera;
    private SeekBar mIsoSeek;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FrameDialogStream);
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_stream_options, null);

        mCameraSizes = view.findViewById(R.id.cameraSizes);
        mFilter = view.findViewById(R.id.filter);
        mIsoSeek = view.findViewById(R.id.isoSeek);
        mConnectionFast = view.findViewById(R.id.connectionFast);
        // The checkbox is seeded from the stored value before its listener is attached, so seeding
        // does not count as a user change.
        mConnectionFast.setChecked(settings.connectionFast);
        mConnectionFast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.connectionFast = isChecked;
            }
        });

        builder.
                setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The callback runs only after save() returns, so it receives the same
                        // settings object that was just saved.
                        settings.save();

                        if (onSave != null)
                            onSave.run(settings);
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setView(view);
        App.log("builder created");

        // Sizes come from the camera's supported preview sizes; with no camera set, this step is
        // skipped and the size spinner stays empty.
        if (mCamera != null) {
            setCameraSizes(mCamera.getParameters().getSupportedPreviewSizes());
        }

        setFilters();
        setIso();

        return builder.create();
    }

    public void setCamera(Camera mCamera) {
        this.mCamera = mCamera;
    }

    public void setSettings(StreamSettings settings) {
        this.settings = settings;
    }

    public void setOnSave(Event onSave) {
        this.onSave = onSave;
    }

    public void setOnIso(Event onIso) {
        this.onIso = onIso;
    }

    public void setOnDimensions(Event onDimensions) {
        this.onDimensions = onDimensions;
    }

    public void setOnFilter(Event onFilter) {
        this.onFilter = onFilter;
    }

    /**
     * Lists each size as "WxH", e.g. 1280x720, and preselects the entry equal to
     * settings.resolution; the last match wins, and an empty resolution preselects nothing. User
     * picks store the label back into settings.resolution and pass it to onDimensions. An empty
     * list leaves the spinner without an adapter or a listener.
     */
    private void setCameraSizes(List<Camera.Size> sizes) {
        if (sizes.size() > 0) {

            final List<String> spinnerArray = new ArrayList<>();
            int sizeSelection = -1;
            for (int s = 0; s < sizes.size(); s++) {
                Camera.Size size = sizes.get(s);

                String res = size.width + "x" + size.height;
                spinnerArray.add(res);
                if (!settings.resolution.isEmpty() && settings.resolution.equals(res)) {
                    sizeSelection = s;
                }
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                    activity, android.R.layout.simple_spinner_item,
                    spinnerArray);

            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mCameraSizes.setAdapter(spinnerArrayAdapter);

            if (sizeSelection >= 0) {
                mCameraSizes.setSelection(sizeSelection);
            }

            // A Spinner also reports its initial selection after layout; that first report is
            // skipped, so only the user's picks change the size.
            mCameraSizes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                private boolean firstClick = false;

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (firstClick) {
                        // The stored label has the same WxH form that StreamSettings parses into
                        // preview width and height.
                        settings.resolution = spinnerArray.get(position);
                        App.log("change resolution: " + settings.resolution);
                        if (onDimensions != null)
                            onDimensions.run(settings.resolution);
                    } else {
                        firstClick = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }
            });
        }
    }

    private void setFilters() {

        final List<MagicFilterType> spinnerArray = new ArrayList<>();

        MagicFilterType[] filters = MagicFilterType.values();

        // Each name is looked up among the MagicFilterType constants, and names with no match are
        // left out. The spinner order follows this array, not the enum order.
        String[] addenums = {"SKETCH", "AMARO", "BRANNAN", "INKWELL", "KEVIN", "PIXAR", "SUTRO", "EARLYBIRD", "FREUD", "SUNRISE", "SUNSET", "WHITECAT",
                "BLACKCAT", "SKINWHITEN", "BEAUTY", "HEALTHY", "ROMANCE", "SAKURA", "WARM", "ANTIQUE", "NOSTALGIA", "CALM", "LATTE", "TENDER", "COOL"};

        // NONE is added first, so position 0 is always the unfiltered entry.
        spinnerArray.add(MagicFilterType.NONE);

        for (int i = 0; i < addenums.length; i++) {
            for (MagicFilterType filter : filters) {
                if (filter.name().equals(addenums[i])) {
                    spinnerArray.add(filter);
                    break;
                }
            }
        }

        ArrayAdapter<MagicFilterType> spinnerArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, spinnerArray);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mFilter.setAdapter(spinnerArrayAdapter);

        mFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            private boolean firstClick = false;

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Unlike the size spinner, every reported selection is forwarded here, including
                // the one a spinner reports after its first layout, so onFilter also receives the
                // initial NONE entry.
                MagicFilterType filter = spinnerArray.get(position);

                if (onFilter != null)
                    onFilter.run(filter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    private void setIso() {
        mIsoSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Every progress change is forwarded as the raw seek bar value, whether the user or
            // code caused it; the value is not stored in settings.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                App.log("ISO: " + progress);
                if (onIso != null)
                    onIso.run(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes StreamActivity the only valid host; attaching to any other activity
        // throws ClassCastException.
        activity = (StreamActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }
}
