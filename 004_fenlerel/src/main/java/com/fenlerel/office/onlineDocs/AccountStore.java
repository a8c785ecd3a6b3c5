/*
 * Keeps an ordered list of BaseAccount objects in memory and persists it to app-private files
 * named from a base name. The constructor loads at once, picking the newest of up to four files:
 * the base name with suffix 3, 2, 1 or none. The unsuffixed file is read as name/type pairs and
 * the others as serialized objects; old Google and Box records are upgraded, and Google accounts
 * the device no longer has are dropped. addAccount and removeAccount write the whole list back
 * through save, which always writes the suffix-3 file.
 */
package com.fenlerel.office.onlineDocs;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccountV2;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;
import com.fenlerel.office.onlineDocs.accounts.SystemAccount;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AccountStore
{
    /**
     * Kept in insertion order, with moveAccountToEnd as the only reorder; findAccountByUrl returns
     * the first match in this order.
     */
    ArrayList<BaseAccount> accounts = new ArrayList<BaseAccount>();
    Context context;
    String fileName;

    public AccountStore(Context context, String fileName)
    {
        this.context = context;
        this.fileName = fileName;
        load();
    }

    public void addAccount(BaseAccount account)
    {
        accounts.add(account);
        save();
    }

    public boolean removeAccount(BaseAccount acct)
    {
        // Removal uses equals, and the file is rewritten only when an element was actually
        // removed.
        boolean ret = accounts.remove(acct);
        if (ret)
            save();
        return ret;
    }

    public void moveAccountToEnd(BaseAccount acct)
    {
        // Changes only the in-memory order and writes nothing until save runs; an account that was
        // absent is appended anyway.
        accounts.remove(acct);
        accounts.add(acct);
    }

    public boolean hasAccount(BaseAccount account)
    {
        return accounts.contains(account);
    }

    public ArrayList<BaseAccount> getAccounts()
    {
        // Returns the list itself, so changes made through it alter this store but are not
        // persisted until save is called.
        return accounts;
    }

    public int getAccountCount()
    {
        return accounts.size();
    }

    private void load()
    {
        boolean modified = false;

        accounts.clear();

        FileInputStream fin = null;
        ObjectInputStream oin = null;
        DataInputStream din = null;

        try
        {
            // Newest file first: fileName3, fileName2, fileName1, then fileName itself
            int version;
            // The loop stops at the first file that opens, leaving version equal to its suffix. If
            // not even the base file exists, the exception reaches the outer handler and the list
            // stays empty.
            for (version = 3; version >= 0; version--)
            {
                String name = fileName;
                if (version > 0)
                    name += version;
                try
                {
                    fin = context.openFileInput(name);
                    break;
                }
                catch(FileNotFoundException e)
                {
                    if (version == 0)
                        throw e;
                }
            }

            // Suffixes 1, 2 and 3 are all serialized-object streams; only the decoding loop below
            // differs between them.
            if (version > 1)
                oin = new ObjectInputStream(fin);
            else if (version == 1)
                oin = new ObjectInputStream(fin);
            else
            {
                // Oldest format: name/type pairs of system accounts
                din = new DataInputStream(fin);

                // Pairs are read until readUTF reaches end of file. That exception leaves through
                // the outer IOException handler, keeping the pairs already added.
                while (true)
                {
                    String name = din.readUTF();
                    String type = din.readUTF();

                    accounts.add(new SystemAccount(name, type));
                }
            }

            // For object streams, end of file is the normal end of the list and is swallowed here.
            try
            {
                BaseAccount account = null;
                if (version == 1)
                {
                    while (true)
                    {
                        account = (BaseAccount)oin.readObject();
                    
                        // Version-1 records are rebuilt. Any system or "com.google" account
                        // becomes a GoogleAccount with the same name, "net.box" becomes a
                        // BoxNetAccountV2 with a null second argument, and other records are kept
                        // as read.
                        if (account.isSystemAccount() || "com.google".equals(account.getType()))
                        {
                            String sysName = account.getName();
                            account = new GoogleAccount(sysName);
                        }
                        else if ("net.box".equals(account.getType())) {
                            String sysName = account.getName();
                            account = new BoxNetAccountV2(sysName, null);
                        }
                        
                        accounts.add(account);
                    }
                }
                else 
                {
                    // Play Services availability is checked once per load, not once per record.
                    int gps = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                    boolean hasPlayServices = (gps == ConnectionResult.SUCCESS); 
                    
                    while (true)
                    {
                        account = (BaseAccount)oin.readObject();

                        // Only suffix-2 files still need Box records converted; suffix-3 files are
                        // kept as read.
                        if (version == 2 && "net.box".equals(account.getType())) {
                            String sysName = account.getName();
                            account = new BoxNetAccountV2(sysName, null);
                        }

                        boolean isGoogle = "com.google".equals(account.getType());

                        // The account is no longer known to the system account manager
                        boolean gone = !VersionCompatibilityUtils.getInstance().isModifyAccountsRestricted(context)
                                && !AccountUtils.hasAccount(context, account);

                        // A Google account is dropped only when all three hold: Play Services is
                        // present, account modification is not restricted, and AccountManager has
                        // no account of that type and name. Dropping sets modified, so the finally
                        // block saves the pruned list.
                        if (!(isGoogle && hasPlayServices && gone))
                            accounts.add(account);
                        else
                            modified = true;
                    }
                }
            }
            catch(EOFException e)
            {
                
            }         
        }
        catch (FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        finally 
        {
            // Streams are closed innermost first, and each close is guarded separately so one
            // failure does not skip the rest.
            try { if (oin != null) oin.close(); } catch (IOException e1) { }
            try { if (din != null) din.close(); } catch (IOException e1) { }
            try { if (fin != null) fin.close(); } catch (IOException e1) { }
            if (modified)
                save();
        }
    }

    /**
     * Deletes the base file and every suffixed file first, so the next load, which takes the
     * highest suffix, reads only this output. Every account is then serialized in list order, and
     * I/O errors are ignored.
     */
    public void save()
    {
        context.deleteFile(fileName);
        for (int i = 1; i <= 3; i++)
            context.deleteFile(fileName + i);
        int version = 3;
        FileOutputStream fout = null;
        ObjectOutputStream oout = null;
        try
        {
            String name = fileName + version;
            fout = context.openFileOutput(name, Context.MODE_PRIVATE);
            oout = new ObjectOutputStream(fout);
            int count = accounts.size();
            for (int i = 0; i < count; i++)
            {
                BaseAccount account = accounts.get(i);
                oout.writeObject(account);
            }
        }
        catch (FileNotFoundException e) { }
        catch (IOException e) { }
        finally 
        {
            if (oout != null) 
                try { oout.close(); } catch (IOException e) { }
            if (fout != null)
                try { fout.close(); } catch (IOException e) { }
        }
    }

    public BaseAccount getAccountByUri(Uri uri)
    {
        return findAccountByUrl(uri.toString());
    }

	public BaseAccount findAccountByUrl(String url)
    {
    	// A trailing slash is added before prefix matching, so "X/a" becomes "X/a/" and matches an
    	// account whose string is "X/" or "X/a/". The url must be non-null.
    	if (!url.endsWith("/"))
    		url = url + "/";
        for (BaseAccount account : accounts)
        {

            if (url.startsWith(account.toString()))
                return account;
        }
        return null;
    }
}
