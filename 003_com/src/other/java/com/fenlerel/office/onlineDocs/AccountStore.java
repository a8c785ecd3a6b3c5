/*
 * Keeps an ordered list of accounts in an app-private file and rewrites the file when the list
 * changes. The constructor loads at once, trying the file names fileName+"2", fileName+"1" and the
 * bare fileName, newest first, and reads each with the format of its version. Saving writes the
 * whole list to fileName+"2" after deleting all three files, so older formats are replaced the
 * first time anything is saved. Lookups match accounts by equals or by URI prefix against
 * toString.
 */
package com.fenlerel.office.onlineDocs;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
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
    Context                     context;
    
    String                      fileName;
        
    /**
     * Insertion order is kept, and findAccountByPrefix returns the first match in this order.
     */
    ArrayList<BaseAccount>      accounts = new ArrayList<BaseAccount>();

    public AccountStore(Context context, String fileName)
    {
        this.context = context;
        this.fileName = fileName;
        loadAccounts();
    }
    
    private void loadAccounts()
    {
        accounts.clear();
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        DataInputStream dis = null;
        boolean needsUpgrade = false;
        try
        {
            // With fileName ".accountSettings", the load tries ".accountSettings2", then
            // ".accountSettings1", then ".accountSettings". When all three are missing, version
            // reaches -1, the exception is rethrown and the outer handler leaves the list empty.
            int version = 2; // currently supported version
            // try the newest file first, then fall back to older versions
            while (true)
            {
                String fn = fileName;
                // Version 0 uses the bare name with no digit.
                if (version > 0)
                    fn += String.valueOf(version); 
                try
                {
                    fis = context.openFileInput(fn);
                    break;
                }
                catch (FileNotFoundException e)
                {
                    if (--version < 0)
                        throw e;
                }
            }
            
            if (version > 1)
            {
                ois = new ObjectInputStream(fis);
                // Checked once per load rather than once per account.
                boolean checkPS = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                try
                {
                    while (true)
                    {
                        BaseAccount acc = (BaseAccount)ois.readObject();
                        boolean isGoogleAccount = "com.google".equals(acc.getType());
                        // test if the account was removed from the system account manager
                        boolean doesntExist = !AccountUtils.hasAccount(context, acc);
                        // Any account missing from the system, Google or not, triggers a rewrite.
                        // Only Google accounts are dropped, and only while Play Services are
                        // available; other accounts are kept and written back.
                        needsUpgrade |= doesntExist;
                        if (isGoogleAccount && checkPS && doesntExist)
                            continue;
                        accounts.add(acc);
                    }
                }
                catch (EOFException eoe)
                {
                    // end of the stored accounts
                }
            }
            // support version 1 for upgrade
            else if (version == 1)
            {
                ois = new ObjectInputStream(fis);
                try
                {
                    while (true)
                    {
                        BaseAccount acc = (BaseAccount)ois.readObject();
                        // Version 1 Google or login accounts are rebuilt as GoogleAccount from the
                        // name alone, so nothing else from the stored object is kept.
                        if (acc.requiresLogin() || "com.google".equals(acc.getType()))
                        {
                            String name = acc.getName();
                            acc = new GoogleAccount(name);
                        }
                        accounts.add(acc);
                    }
                }
                catch (EOFException eoe)
                {
                    // end of the stored accounts
                }
            }
            else
            {
                // Version 0 stores the name and then the type as UTF strings for each account.
                // Reading stops at EOFException, which lands in the IOException handler, and the
                // accounts read so far are kept.
                dis = new DataInputStream(fis);
                while (true)
                {
                    String name = dis.readUTF();
                    String type = dis.readUTF();
                    accounts.add(new SystemAccount(name, type));
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // no saved accounts, the list stays empty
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
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
            // Runs after every stream is closed, because save deletes and rewrites the files this
            // load read from; only the version 2 path sets needsUpgrade.
            if (needsUpgrade)
                save();
        }
    }
    
    public ArrayList<BaseAccount> getAccounts()
    {
        // Returns the live list, so a caller's changes to it are not saved unless save is called.
        return accounts;
    }
    public void addAccount(BaseAccount acc)
    {
        accounts.add(acc);
        save();
    }
    
    public BaseAccount findAccountByPrefix(String fileUri)
    {
        BaseAccount res = null;
        // The trailing slash makes both "p/q" and "p/q/r" match an account whose toString() is
        // "p/q/".
        if (!fileUri.endsWith("/"))
            fileUri = fileUri + "/";
        for (BaseAccount acc: accounts)
        {
            if (fileUri.startsWith(acc.toString()))
            {
                res = acc;
                break;
            }
        }
        return res;
    }
    
    public boolean removeAccount(BaseAccount acc)
    {
        boolean res = accounts.remove(acc);
        // Only a real list change is saved; removing an absent account writes nothing.
        if (res)
            save();
        return res;
    }
    
    public void refreshAccount(BaseAccount acc)
    {
        // Moves an equal account to the end, or appends it if absent, without saving.
        accounts.remove(acc);
        accounts.add(acc);
    }
    
    public boolean hasAccount(BaseAccount acc)
    {
        return accounts.contains(acc);
    }
    
    public BaseAccount findAccountByUri(Uri uri)
    {
        return findAccountByPrefix(uri.toString());
    }
    
    public void save()
    {
        // All three versioned names are deleted first, so the next load cannot pick up an older
        // file.
        context.deleteFile(fileName);
        for (int i = 1; i <= 2; ++i)
            context.deleteFile(fileName + String.valueOf(i));
        FileOutputStream fis = null;
        ObjectOutputStream ois = null;
        try
        {
            // Write errors are ignored, so the caller is not told if the file was not written.
            fis = context.openFileOutput(fileName+"2", Context.MODE_PRIVATE);
            ois = new ObjectOutputStream(fis);
            for (int i = 0, size = accounts.size(); i < size; ++i)
            {
                ois.writeObject(accounts.get(i));
            }            
        }
        catch (FileNotFoundException e)
        {
            // ignore
        }
        catch (IOException e)
        {
            // ignore
        }
        finally
        {
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                   // ignore
                }                
            }
        }        
    }
 
}
