/*
 * Lists the stored actions with VIP clients first and opens DetailAtActivity for the one tapped.
 * The activity binds to CommService in every onResume and unbinds in every onPause. Each
 * connection copies and sorts the service's actions and builds a new adapter, so the list is
 * refreshed on each return. With no actions the screen finishes.
 */
package cz.sytanor.android.asap.interventions;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cz.sytanor.android.asap.DetailAtActivity;
import cz.sytanor.android.asap.R;
import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InterventionsActivity extends Activity {
    private Intent commIntent;
    private CommService commService;
    protected RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private ActionDataAdapter mAdapter;

    private ActionDataAdapter.OnItemClickListener onItemClickListener = new ActionDataAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position,ActionData actionData) {
            // The detail screen gets the tapped action's external id and its operation type.
            Intent i = new Intent(InterventionsActivity.this, DetailAtActivity.class);
            i.putExtra("actionExtId", actionData.getExtId());
            i.putExtra("type", actionData.getOperationType());
            startActivityForResult(i, 0);
        }
    };


    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            commService = ((LocalBinder<CommService>) service).getService();
            // Sorting works on a copy, so the service's own list keeps its order.
            ArrayList<ActionData> actionDataList = new ArrayList<>(commService.getActionData());
            // finish() does not return here, so the adapter is still built on the empty list while
            // the activity closes.
            if (actionDataList.size() == 0) {
                finish();
            }
            Collections.sort(actionDataList, new Comparator<ActionData>() {
                @Override
                public int compare(ActionData first, ActionData second) {
                    // Comparing second to first puts VIP records first; Collections.sort is
                    // stable, so each group keeps the service's order.
                    return Boolean.compare(second.isVipClient(), first.isVipClient());
                }
            });

            mAdapter = new ActionDataAdapter(getApplicationContext(), actionDataList);
            mAdapter.setOnItemClickListener(onItemClickListener);
            mRecyclerView.setAdapter(mAdapter);
        }

        // Called when the connection with the service unexpectedly disconnects
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Flag 0 reconnects only when the service is running again; it does not create the
            // service.
            getApplicationContext().bindService(commIntent, mConnection, 0);
        }
    };


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        commIntent = new Intent(getApplicationContext(), CommService.class);
        // Flag 0 binds without creating the service, so the list fills only if CommService is
        // already running.
        getApplicationContext().bindService(commIntent, mConnection, 0);
    }

    @Override
    protected void onPause() {
        // The catch also absorbs a failure from unbindService.
        try {
            if(commService != null){
                commService.releaseWake();
            }
            // bound in onResume, connected or not
            getApplicationContext().unbindService(mConnection);
        } catch (Exception ex) {
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interventions_activity);
        // The layout manager is set in onCreate, before any connection callback sets the adapter.
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.interventionsRecyclerView);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }
}
