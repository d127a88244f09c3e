/*
 * Shows the connection kinds as a single-choice list, checks the row the facade currently holds,
 * and on every tap tells the facade to switch to the tapped kind.
 */
package com.brarerel.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brarerel.dejv.mtdslibrary.R;
import com.brarerel.facade.MtdsFacade;

/** Lets the user choose how devices connect: Bluetooth, offline Wi-Fi or Internet. */
public class MtdsSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtds_setting);
        ListView listView = findViewById(R.id.connectionTypes);
        listView.setAdapter(ArrayAdapter.createFromResource(this, R.array.connection_types,
                android.R.layout.simple_list_item_single_choice));
        // The facade's stored kind is used directly as a row index, so the order of the array
        // resource has to match the facade's constants (0, 1, 2).
        listView.setItemChecked(MtdsFacade.getInstance().getConnectionType(), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Every tap, even on the row that is already checked, makes the facade build a new
                // client and server connection of that kind.
                MtdsFacade.getInstance().setConnectionType(position);
            }
        });
    }
}
