/*
 * Gathers recognition results that arrive as numbered segments for several sessions and releases
 * them in order. Each session, found by its sn, stores parsed segments in a map. drain hands them
 * out in order from 1, and a segment sent with a negative idx marks the end of its session.
 * collectResults walks sessions in the order they were added and moves on only when the current
 * one is complete, while getCandidates keeps a running list of everything released.
 */
package com.baidu.voicerecognition.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.android.common.logging.Log;

final class ResultCollection {

	ResultCollection() {
		sessions = new ArrayList<Session>();
	}

	public final void addSession(String sn) {
		Session session = new Session(sn);
		synchronized (sessions) {
			sessions.add(session);
		}
	}

	/**
	 * Returns 0 or the first non-zero err_no from parsing, or -10 when no session was added under
	 * this sn.
	 */
	public final int addResults(String sn, JSONArray results) {
		synchronized (sessions) {
			Session session = findSession(sn);
			if (session != null) {
				return session.parseResults(results);
			}
		}

		Log.e("ResultCollection", "sn not match in list, sn=" + sn);
		return -10;
	}

	// A single reply object is one entry of the idxs array.
	public final int parseResult(String sn, JSONObject result) {
		return addResults(sn, new JSONArray().put(result));
	}

	// The confusion-network result closes the session as its last segment.
	public final int parseCnResult(String sn, JSONArray cnResult) {
		try {
			// Negating lastIndex makes this the final segment at the next free index: after idx 1
			// and 2, lastIndex is 3, so idx -3 adds segment 3 and ends the session.
			JSONObject info = new JSONObject().put("err_no", 0).put("idx", -lastIndexOf(sn));
			return parseResult(sn, new JSONObject().put("result", info).put("content", cnResult));
		} catch (JSONException e) {
			return -10;
		}
	}

	private int lastIndexOf(String sn) {
		synchronized (sessions) {
			Session session = findSession(sn);
			// An unknown sn gives 1; addResults then rejects the result with -10.
			return session == null ? 1 : session.lastIndex;
		}
	}

	private Session findSession(String sn) {
		for (Session session : sessions) {
			if (session.sessionId.equals(sn)) {
				return session;
			}
		}
		return null;
	}

	// Everything released so far, in order; later calls return it again with what came since.
	public final List<List<Candidate>> getCandidates() {
		synchronized (released) {
			// Locks released first and then sessions, inside collectResults.
			released.addAll(collectResults());
			return new ArrayList<List<Candidate>>(released);
		}
	}

	public final List<List<Candidate>> collectResults() {
		List<List<Candidate>> result = new ArrayList<List<Candidate>>();
		synchronized (sessions) {
			// remove(0) runs only when the body ends without break, that is once the head session
			// is complete; an incomplete session stays first and stops the walk, so later sessions
			// are never released ahead of it.
			for (; sessions.size() != 0; sessions.remove(0)) {
				Session session = sessions.get(0);
				result.addAll(session.drain());
				if (!session.isComplete()) {
					break;
				}
			}
		}
		return result;
	}

    final class Segment {

        Segment(int index)
        {
        }

        final void addItem(Alternative alternative)
        {
            items.add(alternative);
        }

        final List<List<Candidate>> getItems()
        {
            List<List<Candidate>> result = new ArrayList<List<Candidate>>();
            for (Alternative alternative : items)
            {
                result.add(alternative.getCandidates());
            }
            return result;
        }

        private List<Alternative> items = new ArrayList<Alternative>();
    }

    final class Alternative
    {

        final void addCandidate(String text, double confidence)
        {
            synchronized(candidates)
            {
                candidates.add(new Candidate(text, confidence));
            }
        }

        final List<Candidate> getCandidates()
        {
            // Returns a new list, so callers cannot change the stored one.
            List<Candidate> result = new ArrayList<Candidate>();
            for (Candidate candidate : candidates)
            {
                result.add(candidate);
            }
            return result;
        }

        private List<Candidate> candidates = new ArrayList<Candidate>();

    }

    final class Session {

        public final int parseResults(JSONArray results)
        {
            for (int i = 0; i < results.length(); i++)
            {
                try
                {
                    // Each entry looks like {result: {err_no, idx}, content: [[{text: confidence},
                    // ...], ...]}, with confidence given as a string.
                    JSONObject resultObj = results.getJSONObject(i);
                    JSONObject errObj = resultObj.getJSONObject("result");
                    int errNo = errObj.getInt("err_no");
                    if (errNo == 0)
                    {
                        JSONArray content = resultObj.getJSONArray("content");
                        int index = errObj.getInt("idx");
                        int segmentIndex = index;
                        if (segmentIndex < 0)
                        {
                            segmentIndex = -segmentIndex;
                        }
                        synchronized (segments)
                        {
                            // A negative index marks the last segment of the session.
                            if (index < 0)
                            {
                                lastIndex = segmentIndex;
                            } else
                            if (index >= lastIndex)
                            {
                                // Keeps lastIndex one past the highest positive index: from 1, idx
                                // 1 raises it to 2 and idx 4 to 5, so the session cannot complete
                                // until a negative idx arrives.
                                lastIndex = index + 1;
                            }
                            Segment segment = new Segment(segmentIndex);
                            // A repeated index replaces the stored segment.
                            segments.put(String.valueOf(segmentIndex), segment);
                            for (int k = 0; k < content.length(); k++)
                            {
                                Alternative alternative = new Alternative();
                                JSONArray array = content.getJSONArray(k);
                                for (int m = 0; m < array.length(); m++)
                                {
                                    JSONObject candidate = array.getJSONObject(m);
                                    // Each candidate object holds one key, the text, whose value
                                    // is its confidence.
                                    String text = candidate.keys().next();
                                    alternative.addCandidate(text, Double.parseDouble(candidate.getString(text)));
                                }

                                segment.addItem(alternative);
                            }

                        }
                    } else
                    {
                        // A non-zero err_no ends parsing, and the remaining entries are not read.
                        return errNo;
                    }
                } catch (JSONException e)
                {
                    // A malformed entry is logged and skipped, and the loop goes on.
                    Log.w("ResultCollection", e.toString());
                }
            }

            return 0;
        }

        public final List<List<Candidate>> drain()
        {
        	List<List<Candidate>> out = new ArrayList<List<Candidate>>();
            synchronized (segments)
            {
                // Stops at the first gap: with segments 1, 2 and 4 stored and none delivered, it
                // returns 1 and 2 and leaves deliveredIndex at 2.
                while (segments.containsKey(String.valueOf(deliveredIndex + 1)))
                {
                    deliveredIndex++;
                    Segment segment = segments.get(String.valueOf(deliveredIndex));
                    out.addAll(segment.getItems());
                    if (deliveredIndex == lastIndex)
                    {
                        break;
                    }
                }
            }

            return out;
        }

        public final boolean isComplete()
        {
            // True only after the segment numbered lastIndex has been delivered.
            return deliveredIndex == lastIndex;
        }

        /**
         * Keyed by segment index written as a string.
         */
        private Map<String, Segment> segments;
        private int lastIndex;
        /**
         * Highest index drain has handed out; 0 before any.
         */
        private int deliveredIndex;
        final String sessionId;

        Session(String sessionId){
            lastIndex = 1;
            deliveredIndex = 0;
            this.sessionId = sessionId;
            segments = new HashMap<String, Segment>();
        }
    }

    private List<Session> sessions;
    /**
     * Everything getCandidates has released so far, guarded by its own lock.
     */
    private final List<List<Candidate>> released = new ArrayList<List<Candidate>>();
}
