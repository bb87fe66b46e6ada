/*
 * Keeps a local SQLite copy of cities, each an id and a name, in one table created at schema
 * version 1. Cities are written in bulk with insertCities and cleared with deleteCities. They are
 * read back one at a time by id, or all together sorted by name with an extra catch-all entry at
 * the end.
 */
package com.privera.khmereradio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.model.City;
import com.privera.khmereradio.utility.AppUtils;

public class CityDatabaseHelper extends SQLiteOpenHelper{
    private static CityDatabaseHelper instance;
    private Context context;

    private CityDatabaseHelper(Context context) {
        super(context, "eradio.sqlite", null, 1);
        this.context=context;
    }

    public static CityDatabaseHelper getInstance(Context context){
        if(instance==null)
            instance= new CityDatabaseHelper(context);

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table tblCity(_id integer primary key, _name text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Reads columns by position, relying on the table's column order (_id, then _name), since the
     * queries request every column.
     */
    private City readCity(Cursor cursor){
        int id=cursor.getInt(0);
        String name=cursor.getString(1);

        return new City(id,name);
    }

    public City getCity(int id){
        String query="_id = ?";
        String[] queryArgs={""+id};

        SQLiteDatabase db= getReadableDatabase();
        Cursor cursor=db.query("tblCity",null,query,queryArgs,null,null,null);

        City city;
        // A missing id yields a placeholder City with id 0 and a null name, not null.
        if (cursor.getCount() == 0) {
            city = new City(0,null);
            AppUtils.log("City not found: " + id);
            cursor.close();
        } else {
            AppUtils.log("City found");
            cursor.moveToFirst();

            city=readCity(cursor);

            cursor.close();
        }

        return city;
    }

    public void insertCities(City[] cities){
        // Each row is inserted on its own; SQLiteDatabase.insert returns -1 instead of throwing
        // when a row fails, for example on a duplicate _id, so one bad city does not stop the
        // rest.
        for (City c: cities){
            ContentValues values= new ContentValues();
            values.put("_id",c.id);
            values.put("_name",c.name);

            SQLiteDatabase db=getWritableDatabase();
            db.insert("tblCity",null,values);
        }
    }

    public City[] getAllCities(){
        SQLiteDatabase db=getReadableDatabase();
        Cursor cursor=db.query("tblCity",null,null,null,null,null,"_name");
        // One slot beyond the row count is kept for the "other regions" entry with id 0, added
        // last; an empty table still returns a one-element array.
        City[] cities= new City[cursor.getCount()+1];

        int i=0;
        while (cursor.moveToNext()){
            cities[i]=readCity(cursor);
            i++;
        }

        cursor.close();

        cities[i]=new City(0,context.getString(R.string.other_regions));

        return cities;
    }


    public void deleteCities(){
        SQLiteDatabase db=getWritableDatabase();
        db.delete("tblCity",null,null);
    }
}
