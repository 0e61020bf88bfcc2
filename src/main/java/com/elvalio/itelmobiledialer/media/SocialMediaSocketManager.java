/*
 * Sends outgoing media over a rotating pool of UDP sockets, between 2 and 25 of them, each paired
 * with a ReceiverThread. After every socialPacketSendingLimit successful sends, send moves to the
 * next slot. There it binds a fresh socket on a random port, hands it to that slot's receiver
 * (resuming the receiver if it is paused), and closes the slot's previous socket. When social
 * bypass is enabled, the destination also rotates through SIPProvider.socialBypassMediaAddress at
 * the same points. iMediaSocketIndex and iSendPacketCount are shared between calls and only
 * updated inside send.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SocialMediaSocketManager
{
    private SIPProvider iSIPProvider = null;
    private static final int MIN_SOCKET_COUNT = 2;
    private static final int MAX_SOCKET_COUNT = 25;

    private int iMediaSocketCount, iMediaSocketIndex, iSendPacketCount;

    private DatagramSocket iMediaSocket[] = null;
    private ReceiverThread iReceiver[] = null;

    private MediaDataPlayer iPlayer;


    private DatagramSocket tempSocet;

    private int currentAddressIndex = 0;

    public SocialMediaSocketManager(SIPProvider sipProvider)
    {
        iSIPProvider = sipProvider;

        // The configured count is clamped into [2, 25]; for example 1 becomes 2 and 40 becomes 25.
        iMediaSocketCount = SIPProvider.getStunInfo().socialMediaSocketCount;
        if(iMediaSocketCount < MIN_SOCKET_COUNT){
            iMediaSocketCount = MIN_SOCKET_COUNT;
        }
        if(iMediaSocketCount > MAX_SOCKET_COUNT){
            iMediaSocketCount = MAX_SOCKET_COUNT;
        }

        iMediaSocket = new DatagramSocket[iMediaSocketCount];
        iReceiver = new ReceiverThread[iMediaSocketCount];
        iMediaSocketStatus = new boolean[iMediaSocketCount];

        iPlayer = MediaDataPlayer.getMediaPlayer(iSIPProvider);

        for ( int i = 0; i < iMediaSocketCount; i++ )
        {
            iMediaSocketStatus[i] = false;
            // The socket array is freshly allocated, so every receiver starts with a null socket
            // and stays paused until send rotates a socket into its slot.
            iReceiver[i] = new ReceiverThread(iSIPProvider, iPlayer, iSIPProvider.iMediaDataRecv,iMediaSocket[iMediaSocketIndex]);
            iReceiver[i].start();
        }
        iMediaSocketIndex = 0;
        iSendPacketCount = 0;
    }

    private boolean[] iMediaSocketStatus = null;

    public void send(DatagramPacket packet){

        if (SIPProvider.DEBUG) Log.d("MediaDelayTest","in SocialMediaSocketManager send ");

        try
        {
            // With bypass on and addresses known, the packet's destination is overwritten with the
            // current bypass address.
            if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !SIPProvider.socialBypassMediaAddress.isEmpty())
            {
                packet.setSocketAddress(SIPProvider.socialBypassMediaAddress.get(currentAddressIndex));
                if (SIPProvider.DEBUG)
                    Log.d("SocialMediaSocket", "sending to address " + SIPProvider.socialBypassMediaAddress.get(currentAddressIndex) + " socialPacketSendingLimit " + SIPProvider.getStunInfo().socialPacketSendingLimit);
            }

            // A send that fails or hits a null slot does not increase iSendPacketCount.
            if (iMediaSocket[iMediaSocketIndex] != null)
            {
                iMediaSocket[iMediaSocketIndex].send(packet);
                if (SIPProvider.DEBUG) Log.d("SocialMediaSocket", "sending data Length: " + packet.getLength() + " from port: " + iMediaSocket[iMediaSocketIndex].getLocalPort() + " to: " + packet.getSocketAddress());
                iSendPacketCount++;
            }
        }
        catch (Exception e)
        {
            if (SIPProvider.DEBUG)
                Log.e("SocialMediaSocket", "trying to send to but failed:  " + e.getMessage());
            e.printStackTrace();
        }


        // Trace with limit 3: the first call finds slot 0 empty, so the count stays 0 and 0 % 3 ==
        // 0 rotates to slot 1. Slot 1 then sends three packets, and the third rotates to slot 0
        // again. From then on each socket carries limit packets.
        if((iSendPacketCount % SIPProvider.getStunInfo().socialPacketSendingLimit) == 0){

            if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !SIPProvider.socialBypassMediaAddress.isEmpty())
            {
                currentAddressIndex = (currentAddressIndex + 1) % SIPProvider.socialBypassMediaAddress.size();
            }
            iSendPacketCount = 0;
            iMediaSocketIndex = (iMediaSocketIndex + 1)% iMediaSocketCount;
            tempSocet = getSocket();
            iMediaSocketStatus[iMediaSocketIndex] = true;
            if (SIPProvider.DEBUG) Log.d("SocialMediaSocket","closing old socket "+iMediaSocketStatus[iMediaSocketIndex]);
            if(iMediaSocketStatus[iMediaSocketIndex])
            {   try
                {
                    // A paused receiver is woken with the new socket. A running one only gets its
                    // socket field replaced.
                    if(iReceiver[iMediaSocketIndex].paused)
                    {
                        iReceiver[iMediaSocketIndex].resumeReceiving(tempSocet);
                    }else {
                        iReceiver[iMediaSocketIndex].mSocket = tempSocet;
                    }

                    // The old socket is closed only after the receiver has the new one.
                    if(iMediaSocket[iMediaSocketIndex] != null)
                        iMediaSocket[iMediaSocketIndex].close();
                    iMediaSocket[iMediaSocketIndex] = null;

                }
                catch (Exception e)
                {
                    if (SIPProvider.DEBUG) Log.e("SocialMediaSocket","Could not close old socket : " + e.getMessage());
                    e.printStackTrace();
                }
                iMediaSocketStatus[iMediaSocketIndex] = false;

            }

            iMediaSocket[iMediaSocketIndex] = tempSocet;
        }
    }


    private void changeSendLimit(){
        SIPProvider.getStunInfo().socialPacketSendingLimit = Util.random() %4 + 3;
    }

    public void closeReceivers()
    {
        // Freeing up the threads and Sockets..
        for ( int i = 0; i < iMediaSocketCount; i++ )
        {
            if ( iReceiver[i] != null )
            {
                iReceiver[i].closeReceiver();
                iReceiver[i] = null;
            }
        }
    }

    private List<Integer> portList = new ArrayList<Integer>();

    /**
     * Takes ports from a shuffled list of 4000..63999 and refills it when it runs empty, so no
     * port repeats within one pass.
     */
    private int getAPort()
    {
        if(portList.isEmpty())
        {
            generatePortList();
        }

        return portList.remove(0);
    }

    private void generatePortList()
    {
        for (int i = 4000; i < 64000; i++)
        {
            portList.add(i);
        }
        Collections.shuffle(portList);
    }

    private DatagramSocket getSocket()
    {
        DatagramSocket mSocket = null;

        while (mSocket == null)
        {
            // We will try to go higher than 4000
            int low = 4000;
            int range = 50000;
            int port;

            // Gives 4000..53999. The mask leaves these values unchanged, and % 50000 maps
            // 50000..53999 to 0..3999, which are then raised by 4000. Example: 52000 becomes 2000
            // and then 6000, so every port lies in 4000..49999.
            port = (int) (Math.random() * range) + low;
            port = (port & 65535) % 50000;
            if (port < 4000)
                port += 4000;
            try
            {
                if (SIPProvider.DEBUG)
                {
                    Log.d("SocialMediaSocket", "Trying to create new Socket at: " + port);
                }
                // A port that is already in use throws SocketException, and the loop tries another
                // random port until a bind succeeds.
                mSocket = new DatagramSocket(port);
            }
            catch (SocketException e2)
            {
                if (SIPProvider.DEBUG)
                {
                    Log.w("SocialMediaSocket", "Could not create new Socket at: " + port + " for : " + e2.getMessage());
                }
            }
        }

        return mSocket;
    }

}
