/*
 * Feeds the tab fragments to a ViewPager and keeps handles on them for the activity. getItem
 * builds a fresh fragment for each position, instantiateItem records whichever fragment the pager
 * ends up using, and setPrimaryItem tracks the fragment on screen.
 */
package galrotro.bt.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Abas da MainActivity, na ordem dos títulos: 0 TabMonitor, 1 TabProgramarRpm, 2 TabAvancado.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Indexed by position, so it needs at least qtdeAbas entries or getPageTitle throws.
     */
    private final CharSequence[] titulos;
    private final Fragment[] fragmentos;
    private Fragment fragmentoAtual;

    public ViewPagerAdapter(FragmentManager fm, CharSequence[] titulos, int qtdeAbas) {
        super(fm);
        this.titulos = titulos;
        this.fragmentos = new Fragment[qtdeAbas];
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new TabMonitor();
            case 1:
                return new TabProgramarRpm();
            // Every position other than 0 and 1, including any past 2, becomes a TabAvancado.
            default:
                return new TabAvancado();
        }
    }

    /**
     * Guarda o fragmento de cada posição, seja novo ou recuperado pelo FragmentManager.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragmento = (Fragment) super.instantiateItem(container, position);
        // Until the pager has instantiated a position, getFragment returns null for it.
        fragmentos[position] = fragmento;
        return fragmento;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Stays null until the pager first sets a primary item.
        fragmentoAtual = (Fragment) object;
    }

    public Fragment getFragment(int position) {
        return fragmentos[position];
    }

    public Fragment getCurrentFragment() {
        return fragmentoAtual;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titulos[position];
    }

    @Override
    public int getCount() {
        return fragmentos.length;
    }
}
