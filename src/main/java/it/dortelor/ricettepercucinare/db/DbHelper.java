/*
 * Provides the app's recipe database, a prebuilt SQLite file that ships in the assets under
 * database/ and is copied into the databases directory on first use. The constructor fixes the
 * file name from the language string and moves a file with the old name to the new one. It then
 * either opens the existing file or copies the asset and opens the copy. Opening compares the
 * stored version with DB_VERSION; on a mismatch the favorites and history rows are read out, the
 * file is replaced by a fresh asset copy, and the rows are written back. The SQLiteOpenHelper
 * hooks stay empty because all of this works on the file directly.
 */
package it.dortelor.ricettepercucinare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import it.dortelor.ricettepercucinare.RicettePerCucinareApplication;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class DbHelper extends SQLiteOpenHelper
{
    /**
     * On API 17 and up the constructor overwrites this with the application's dataDir; because the
     * field is static, the value is shared by every instance.
     */
    private static String DB_PATH = "/data/data/zenrivan.ricetteitaliane/databases/";
	
    /**
     * Set as a side effect of getDatabaseName while the super constructor call is evaluated,
     * before any method below reads it.
     */
    private static String DB_NAME = null;
    private static int DB_VERSION = 23;    // Numero di versione del db
    
    /**
     * Opened directly on the file rather than through SQLiteOpenHelper, so close() has to close it
     * explicitly.
     */
    private SQLiteDatabase ricetteDb;
    private final Context context;
    
    /**
     * Both lists are filled by updateDbFile before the old file is deleted and are written back
     * after the new copy is open.
     */
    private List<String> favoritesIds;
    private List<String> cronologia;

    public DbHelper(Context context) throws IOException
    {
        super(context, getDatabaseName(context), null, DB_VERSION);
        
        this.context = context;
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        	DB_PATH = RicettePerCucinareApplication.getContext().getApplicationInfo().dataDir + "/databases/";

        // Runs before the existence check, so when the language string is "it" a file with the old
        // name is found and kept instead of being copied again.
        renameOldConventionDb();
        
        boolean dbexist = checkdatabase();
        
        if (dbexist)        
        	opendatabase();
        
        else        
        	createdatabase();
       	
    }

    public void createdatabase() throws IOException
    {
        // The check is repeated, so calling this while the file exists does nothing.
        boolean dbexist = checkdatabase();
        if (!dbexist)
        {   
        	copydatabase();
            opendatabase();
        }
    }
    
    private boolean checkdatabase()
    {
        boolean checkdb = false;
        try
        {
            String myPath = DB_PATH + DB_NAME;
            File dbfile = new File(myPath);
            // Only the file's presence is tested; an empty file still counts as an existing
            // database.
            checkdb = dbfile.exists();
        }
        
        catch(SQLiteException e)
        {
            System.out.println("Database doesn't exist");
        }
        
        return checkdb;
    }
    
    /**
     * rinomina il file db con il nome della vecchia convenzione nel nome con la lingua it
     */
    private void renameOldConventionDb()
    {
    	File oldDbFile = new File(DB_PATH + "leaf_ricette.mp3");
    	File newDbFile = new File(DB_PATH + "leaf_ricette_it.mp3");
    	
    	if(oldDbFile.exists())
    	{
    		// When both files exist, the new one is kept and the old one is deleted.
    		if(newDbFile.exists()) // se esiste già il nuovo database
    			oldDbFile.delete(); // elimino il vecchio database
    		else
    			oldDbFile.renameTo(newDbFile);
    	}
    }
    
    /**
     * Creating an empty database first makes sure the databases directory and file exist, and then
     * the asset overwrites it in 1024-byte chunks. On an IOException the partial file is deleted,
     * so that the next start copies again, and the error goes to the caller.
     */
    private void copydatabase() throws IOException
    {
        try
        {
        	// The asset is opened first, so a missing asset throws before anything is written to
        	// disk.
        	InputStream myinput = context.getAssets().open("database/" + DB_NAME);
                
            createEmptyDatabase(context); // creo un database vuoto con lo stesso nome nel quale copiare i dati nuovi
            String outfilename = DB_PATH + DB_NAME;
        
            OutputStream myoutput = new FileOutputStream(outfilename);
        
            byte[] buffer = new byte[1024];
            int length;
            
            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = myinput.read(buffer)) > 0)
            	myoutput.write(buffer, 0, length);

            myoutput.flush();
            myoutput.close();
            myinput.close();
            
            Log.d("copia database", "Database copiato con successo");                    
        }
        
     	catch(IOException e)
     	{
     		e.printStackTrace(); 
     		new File(DB_PATH + DB_NAME).delete();
     		throw e;
     	}

    }
    
    public void opendatabase() throws SQLException, IOException
    {    	
    	ricetteDb = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        
    	if(ricetteDb != null)
    	{    
    		Log.d("apertura database", "Il collegamento col database è stato aperto con successo");
            
            // A freshly copied file carries the version stored in the asset, so if that differs
            // from DB_VERSION the update runs right after the first copy too.
            if(ricetteDb.getVersion() != DB_VERSION)
            {
            	RicettePerCucinareUtils.resetDayRecipesUpdateTime(context);  
            	updateDbFile();
            }
            
    	}
    	
    	else    	
    		Log.d("apertura database", "Errore durante apertura database");    		    
    }
    
    @Override
    public synchronized void close() 
    {
        // ricetteDb is opened outside the helper, so super.close alone would leave it open.
        if(ricetteDb != null)        
            ricetteDb.close();    
        
        super.close();
        
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Non necessario
        
    }
    
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// l'aggiornamento del database viene fatto in updateDbFile

	}
	
	private void updateDbFile() throws IOException
	{ 
		
 		/* Salvo i preferiti e la cronologia in liste e chiudo il db */
 			Log.d("aggiornamento db", "Aggiorno il database alla nuova versione");
 			
 		/* PREFERITI */
 			String[] columnsFavorites={"_id"};
 			
 			// Only _id is kept from favorites, so re-inserted rows carry that column alone.
 			Cursor c = ricetteDb.query("favorites", columnsFavorites, null, null, null, null, null);
 			favoritesIds = new ArrayList<String>();

 			while (c.moveToNext())
 			{
 				String favId = c.getString(0); 
 				favoritesIds.add(favId);
 			}
 			
 			c.close();
 			
 		/* CRONOLOGIA */
 			String[] columnsHistory = {"_id", "last_visit"};
 			c =  ricetteDb.query("history", columnsHistory, null, null, null, null, null);
 			cronologia = new ArrayList<String>();
 			
 			while (c.moveToNext())
 			{
				String recipe_id = c.getString(0);
				String last_visit = c.getString(1);
				// Each row becomes one string, for example id 42 with last_visit 1000 gives
				// "42,1000", which is split on the comma again when it is re-inserted.
				cronologia.add(recipe_id + "," + last_visit);
 			}
 			
 			c.close();
 		
 		/* ELIMINO IL DATABASE VECCHIO */
 			ricetteDb.close();
 			
 			// A failed delete is only logged, because copydatabase then overwrites the same file
 			// anyway.
 			if(context.deleteDatabase(DB_NAME))
 				Log.d("eliminazione db", "Sono riuscito a cancellare il vecchio db");
 			else
 				Log.d("eliminazione db", "Non sono riuscito a cancellare il vecchio db");

 		/* CREO IL DATABASE NUOVO */ 			
 			copydatabase();
 			// Reopened through the context rather than through opendatabase, so the version check
 			// does not run again; setVersion then stores DB_VERSION so the next start opens the
 			// file without an update.
 			ricetteDb = context.openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
 			ricetteDb.setVersion(DB_VERSION);
 				
 		/* REINSERISCO PREFERITI E CRONOLOGIA */
			for(String fid: favoritesIds)
			{
				ContentValues values = new ContentValues();
				values.put("_id", fid);

				// replace inserts the row, or overwrites an existing row on a key conflict, so an
				// id already present in the shipped file does not cause a failure.
				ricetteDb.replace("favorites", null, values);
				
			}

			for(String s: cronologia)
			{
				String[] cronRow = s.split(",");
				
				ContentValues values = new ContentValues();
				values.put("_id", cronRow[0]);
				values.put("last_visit", cronRow[1]);

				ricetteDb.replace("history", null, values);
			}
			
	}
	
	/**
	 * Reads a text asset into a list of its lines without line terminators, or returns null if the
	 * asset cannot be opened or read.
	 */
	private List<String> sqlFileRowByRow(String file)
	{
		try
		{
			InputStream is = context.getAssets().open(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			 
			String riga;
			List<String> list = new ArrayList<String>();
			
	        while((riga = br.readLine()) != null)
			{
				list.add(riga);
			}	        
			
			return list;
		} 
		
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Crea un database vuoto con nome DB_NAME e versione DB_VERSION
	 * @param context Il context relativo
	 */
	private static void createEmptyDatabase(Context context)
	{
		// The hooks are empty because this helper only serves to make getReadableDatabase create
		// the file, and the databases directory, under the context's database path.
		SQLiteOpenHelper sqlHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION)
		{
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){}
			
			@Override
			public void onCreate(SQLiteDatabase db){}
		};
		
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		db.close();		
	}	
		
	private static String getDatabaseName(Context context)
	{
		try
		{
			// With the language string "it" this gives "leaf_ricette_it.mp3"; a null context
			// throws here and leaves DB_NAME at its previous value.
			DB_NAME = "leaf_ricette_" + context.getString(R.string.language) + ".mp3";
		}
		catch(NullPointerException e){/* context nullo */}
		
		return DB_NAME;
	}
 
}
