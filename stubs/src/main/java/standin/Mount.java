/* Stand-in host: a rideable mob that can wear a saddle (Paper's implementations expose a public hasSaddle()). */
package standin;

public interface Mount {
    boolean hasSaddle();
}
