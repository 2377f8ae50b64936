package com.br.belreren;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fuel fills of the default car in one month, newest first. The extra "monthYear" is the
 * month key (MM/yyyy) of AbastecimentoHistoryActivity's row.
 */
public class AbastecimentoDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abastecimento_detail);

        String monthYear = getIntent().getStringExtra("monthYear");

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.details);
        getSupportActionBar().setSubtitle(monthYear);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new ItemAdapter(loadMonth(monthYear)));
    }

    /**
     * Rows {date, fuel, litres, total paid, odometer, gas station, km/l or ""} of the month, found
     * by month_year as ModelAbastecimento stores it (the month's first day, in ms).
     */
    private List<String[]> loadMonth(String monthYear) {
        ModelCar modelCar = new ModelCar();
        modelCar.setContext(this);
        modelCar.getDefaultCar();

        List<String[]> rows = new ArrayList<String[]>();
        SQLiteDatabase db = new MyAppDbHelper(this).getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT date, fuel, unit_price, total_paid, odometer, gas_station, efficiency FROM abastecimentos"
                            + " WHERE car_id = ? AND month_year = ? ORDER BY date_long DESC",
                    new String[]{String.valueOf(modelCar.getServer_id()), String.valueOf(Util.getLongDateFromDateString("01/" + monthYear))});
            while (cursor.moveToNext()) {
                double unitPrice = cursor.getDouble(2);
                double totalPaid = cursor.getDouble(3);
                double efficiency = cursor.getDouble(6);
                rows.add(new String[]{
                        cursor.getString(0),
                        cursor.getString(1),
                        getString(R.string.n_litros, Util.numberFormat(unitPrice > 0 ? totalPaid / unitPrice : 0, "###,##0.##", 2, false)),
                        "R$ " + Util.numberFormat(totalPaid, "###,##0.##", 2, false),
                        getString(R.string.n_km, cursor.getString(4)),
                        cursor.isNull(5) ? "" : cursor.getString(5),
                        efficiency > 0 ? getString(R.string.n_km_l, Util.numberFormat(efficiency, "###,##0.##", 2, false)) : ""});
            }
            cursor.close();
        } finally {
            db.close();
        }
        return rows;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemRowHolder> {
        private List<String[]> itens;

        ItemAdapter(List<String[]> itens) {
            this.itens = itens;
        }

        @Override
        public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ItemRowHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.abastecimento_detail_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ItemRowHolder holder, int i) {
            String[] row = itens.get(i);
            holder.lblDate.setText(row[0]);
            holder.lblFuelType.setText(row[1]);
            holder.lblLitres.setText(row[2]);
            holder.lblTotalPaid.setText(row[3]);
            holder.lblOdometer.setText(row[4]);
            holder.lblGasStation.setText(row[5]);
            holder.lblEfficiency.setText(row[6]);
        }

        @Override
        public int getItemCount() {
            return itens.size();
        }

        class ItemRowHolder extends RecyclerView.ViewHolder {
            TextView lblDate, lblFuelType, lblLitres, lblTotalPaid, lblOdometer, lblGasStation, lblEfficiency;

            ItemRowHolder(View itemView) {
                super(itemView);
                lblDate = itemView.findViewById(R.id.lblDate);
                lblFuelType = itemView.findViewById(R.id.lblFuelType);
                lblLitres = itemView.findViewById(R.id.lblLitres);
                lblTotalPaid = itemView.findViewById(R.id.lblTotalPaid);
                lblOdometer = itemView.findViewById(R.id.lblOdometer);
                lblGasStation = itemView.findViewById(R.id.lblGasStation);
                lblEfficiency = itemView.findViewById(R.id.lblEfficiency);
            }
        }
    }
}
