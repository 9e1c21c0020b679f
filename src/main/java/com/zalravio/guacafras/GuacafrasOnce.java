package com.zalravio.guacafras;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class GuacafrasOnce
{
	private class TokenSlot
	{
		long deadline;
		HashMap<String, String> map;
	}

	/**  A list of token slots, oldest first. */
	private LinkedList<TokenSlot> slots = null;

	private long lasttimer = 0;


	public GuacafrasOnce()
	{
		this.slots = new LinkedList<TokenSlot>();
		this.lasttimer = 0;
	}


	public synchronized boolean available(String token, String agent)
	{
		TokenSlot slot = null;
		long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

		if (now > (this.lasttimer + 60)) {
			this.lasttimer = now;

			// Pull off stale records that should be in the front of the list
			while (!this.slots.isEmpty()) {
				slot = this.slots.peek();
				if ((slot != null) && (slot.deadline > now)) {
					break;
				}

				// Pull the stale end off the list
				slot = this.slots.poll();
			}

			slot = new TokenSlot();
			slot.deadline = now + (60 * 5);
			slot.map = new HashMap<String, String>();

			this.slots.offerLast(slot);
		}

		// Check to see if the token was already used
		if ((agent != null) && (token != null)) {
			String dig;

			try {
				MessageDigest md = MessageDigest.getInstance("MD5"); 
				md.update(token.getBytes());

				dig = Base64.getUrlEncoder().withoutPadding().encodeToString(md.digest());
			} catch (NoSuchAlgorithmException e1) {
				// It is risky to assume that computers can't compute digests
				// so we'll bypass the test
				return true;
			}

			Iterator<TokenSlot> iter = this.slots.iterator();
			while (iter.hasNext()) {
				slot = iter.next();

				String hit = slot.map.get(dig);
				if (hit != null) {
					// Allow reuse for the same session
					if (!agent.equals(hit)) {
						return false;
					}
					return true;
				}
			}

			// Stash the future access in the latest time slot
			if ((slot = this.slots.peekLast()) != null) {
				slot.map.put(dig, agent);
			}
		}

		return true;
	}
}
